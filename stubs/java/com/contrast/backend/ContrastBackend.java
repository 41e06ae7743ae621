// Stand-in for the Contrast account backend SDK, which is not served: a sign-in and order service
// answered in process. Accounts, tokens, codes and VIP flags live in the app's SharedPreferences
// file "contrast_backend", so they last like a server's and each Robolectric test starts clean.
// All calls are synchronous; callers run them off the main thread.
package com.contrast.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.contrast.backend.entity.response.AliPayOrderResponseData;
import com.contrast.backend.entity.response.LoginResponseData;
import com.contrast.backend.entity.response.ObtainUserInfoResponseData;
import com.contrast.backend.entity.response.VipStatusResponseData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

public class ContrastBackend {

    private static final String PREFS = "contrast_backend";
    private static final String SIGNED_IN = "signed_in";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences prefs;

    private ContrastBackend(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ContrastBackend getInstance(Context context) {
        return new ContrastBackend(context);
    }

    public BackendResponse<LoginResponseData> register(String phone, String password) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            return BackendResponse.fail("手机号和密码不能为空");
        }
        if (isRegistered(phone)) {
            return BackendResponse.fail("该手机号已注册");
        }
        prefs.edit().putString(key(phone, "password"), hash(phone, password)).commit();
        return BackendResponse.ok("注册成功", signIn(phone));
    }

    public BackendResponse<LoginResponseData> login(String phone, String password) {
        if (!isRegistered(phone)) {
            return BackendResponse.fail("该手机号未注册");
        }
        if (password == null || !hash(phone, password).equals(prefs.getString(key(phone, "password"), null))) {
            return BackendResponse.fail("密码错误");
        }
        return BackendResponse.ok("登录成功", signIn(phone));
    }

    public BackendResponse<Object> sendCode(String phone) {
        if (!isRegistered(phone)) {
            return BackendResponse.fail("该手机号未注册");
        }
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
        prefs.edit().putString(key(phone, "code"), code).commit();
        // The message stands in for the SMS that would carry the code.
        return BackendResponse.ok("验证码已发送：" + code, null);
    }

    public BackendResponse<Object> changePassword(String phone, String code, String password) {
        if (!isRegistered(phone)) {
            return BackendResponse.fail("该手机号未注册");
        }
        String sent = prefs.getString(key(phone, "code"), null);
        if (sent == null || !sent.equals(code)) {
            return BackendResponse.fail("验证码错误");
        }
        if (TextUtils.isEmpty(password)) {
            return BackendResponse.fail("密码不能为空");
        }
        prefs.edit()
                .putString(key(phone, "password"), hash(phone, password))
                .remove(key(phone, "code"))
                .commit();
        return BackendResponse.ok("密码修改成功", null);
    }

    public BackendResponse<ObtainUserInfoResponseData> obtainUserInfo(String token) {
        String phone = phoneOf(token);
        if (phone == null) {
            return BackendResponse.fail("请先登录");
        }
        return BackendResponse.ok("获取成功", userInfo(phone));
    }

    public BackendResponse<ObtainUserInfoResponseData> updateUserInfo(String token, String name, String introduction) {
        String phone = phoneOf(token);
        if (phone == null) {
            return BackendResponse.fail("请先登录");
        }
        prefs.edit()
                .putString(key(phone, "name"), name == null ? "" : name)
                .putString(key(phone, "introduction"), introduction == null ? "" : introduction)
                .commit();
        return BackendResponse.ok("修改成功", userInfo(phone));
    }

    public BackendResponse<VipStatusResponseData> obtainVipStatus() {
        String phone = prefs.getString(SIGNED_IN, null);
        if (phone == null) {
            return BackendResponse.fail("请先登录");
        }
        VipStatusResponseData data = new VipStatusResponseData();
        data.isVip = prefs.getBoolean(key(phone, "vip"), false);
        return BackendResponse.ok("获取成功", data);
    }

    /** Test hook, only tests call it: sets the VIP status of the signed-in account. */
    public void setVip(boolean vip) {
        String phone = prefs.getString(SIGNED_IN, null);
        if (phone == null) {
            throw new IllegalStateException("no account is signed in");
        }
        prefs.edit().putBoolean(key(phone, "vip"), vip).commit();
    }

    public BackendResponse<AliPayOrderResponseData> createOrderByAliPay(int orderId, String blueId) {
        if (TextUtils.isEmpty(blueId)) {
            return BackendResponse.fail("设备标识不能为空");
        }
        if (orderId <= 0) {
            return BackendResponse.fail("订单编号无效");
        }
        AliPayOrderResponseData data = new AliPayOrderResponseData();
        data.sign = "out_trade_no=" + Uri.encode(blueId + "_" + orderId + "_" + System.currentTimeMillis())
                + "&total_amount=" + String.format(Locale.US, "%d.00", orderId)
                + "&subject=" + Uri.encode("会员订单" + orderId);
        return BackendResponse.ok("下单成功", data);
    }

    private LoginResponseData signIn(String phone) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String token = hex(bytes);
        prefs.edit()
                .putString("token." + token, phone)
                .putString(SIGNED_IN, phone)
                .commit();
        LoginResponseData data = new LoginResponseData();
        data.token = token;
        return data;
    }

    private ObtainUserInfoResponseData userInfo(String phone) {
        ObtainUserInfoResponseData data = new ObtainUserInfoResponseData();
        String name = prefs.getString(key(phone, "name"), "");
        data.name = TextUtils.isEmpty(name) ? phone : name;
        data.introduction = prefs.getString(key(phone, "introduction"), "");
        data.avatar = prefs.getString(key(phone, "avatar"), "");
        return data;
    }

    private String phoneOf(String token) {
        return TextUtils.isEmpty(token) ? null : prefs.getString("token." + token, null);
    }

    private boolean isRegistered(String phone) {
        return !TextUtils.isEmpty(phone) && prefs.contains(key(phone, "password"));
    }

    private static String key(String phone, String field) {
        return "account." + phone + "." + field;
    }

    private static String hash(String phone, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256")
                    .digest((phone + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
}
