#!/usr/bin/env python3
"""The Android part of the Maven build, which has no Android plugin here.

Unpacks the AARs that the dependency plugin copied into target/aars, merges their classes into
target/aar-classes.jar and target/classes, links the app's and the libraries' resources with
Debian's aapt (R.java for every package, and resources.ap_), and writes the test_config.properties
through which Robolectric finds the manifest and the resources.

Usage: python3 tools/android_build.py <project dir> <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

base, framework = os.path.abspath(sys.argv[1]), sys.argv[2]
target = os.path.join(base, 'target')
unpacked = os.path.join(target, 'aar')
classes = os.path.join(target, 'classes')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')


def fix_values(path):
    """Rewrites what Debian's aapt rejects in newer values files."""
    with open(path, encoding='utf-8') as f:
        text = f.read()
    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    fixed = re.sub(r'<declare-styleable.*?</declare-styleable>',
                   lambda m: re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                                    lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), m.group(0)),
                   fixed, flags=re.S)
    if fixed != text:
        with open(path, 'w', encoding='utf-8') as f:
            f.write(fixed)


shutil.rmtree(unpacked, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
res_dirs, packages, ids, seen = [], [], set(), set()
with zipfile.ZipFile(os.path.join(target, 'aar-classes.jar'), 'w') as merged:
    for aar in sorted(os.listdir(os.path.join(target, 'aars'))):
        dest = os.path.join(unpacked, aar[:-4])
        with zipfile.ZipFile(os.path.join(target, 'aars', aar)) as z:
            z.extractall(dest)
        with open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        jars = [os.path.join(dest, 'classes.jar')]
        libs = os.path.join(dest, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry in seen or entry.endswith('/') or entry == 'META-INF/MANIFEST.MF':
                        continue
                    seen.add(entry)
                    merged.writestr(entry, z.read(entry))
        res = os.path.join(dest, 'res')
        if not os.path.isdir(res):
            continue
        res_dirs.append(res)
        for folder, _, files in os.walk(res):
            for name in files:
                path = os.path.join(folder, name)
                if not name.endswith('.xml'):
                    continue
                if os.path.basename(folder).startswith('values'):
                    fix_values(path)
                with open(path, encoding='utf-8') as f:
                    ids.update(re.findall(r'"@\+?id/([A-Za-z0-9_.]+)"', f.read()))

with zipfile.ZipFile(os.path.join(target, 'aar-classes.jar')) as z:
    z.extractall(classes)

# Library layouts name ids that other files define; declaring them all first lets aapt link them.
id_res = os.path.join(target, 'aar-ids', 'values')
os.makedirs(id_res, exist_ok=True)
with open(os.path.join(id_res, 'ids.xml'), 'w', encoding='utf-8') as f:
    f.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')

generated = os.path.join(target, 'generated-sources', 'r')
assets = os.path.join(target, 'assets')
os.makedirs(generated, exist_ok=True)
os.makedirs(assets, exist_ok=True)
apk = os.path.join(target, 'resources.ap_')
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', framework,
           '-S', os.path.join(base, 'src', 'main', 'res')]
for res in res_dirs + [os.path.dirname(id_res)]:
    command += ['-S', res]
command += ['--custom-package', 'com.selvinex.word',
            '--extra-packages', ':'.join(sorted(set(packages) - {'com.selvinex.word'})),
            '-J', generated, '-F', apk]
subprocess.run(command, check=True)

config = os.path.join(classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
    f.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
            'android_custom_package=com.selvinex.word\n' % (manifest, assets, apk))
