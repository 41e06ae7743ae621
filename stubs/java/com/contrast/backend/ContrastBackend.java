// Stand-in for the Contrast account and order backend SDK, which is not served: a sign-in and
// order service answered in process. Accounts, tokens and codes live in the app's
// SharedPreferences file "contrast_backend", so they last like a server's and each Robolectric
// test starts clean. All calls are synchronous; callers run them off the main thread.
package com.contrast.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.contrast.backend.entity.response.AliPayOrderResponseData;
import com.contrast.backend.entity.response.LoginResponseData;
import com.contrast.backend.entity.response.ObtainUserInfoResponseData;
import com.contrast.backend.entity.response.VipStatusResponseData;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

public class ContrastBackend {

    private final SharedPreferences prefs;

    private ContrastBackend(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("contrast_backend", Context.MODE_PRIVATE);
    }

    public static ContrastBackend getInstance(Context context) {
        return new ContrastBackend(context);
    }

    public BackendResponse<LoginResponseData> register(String phone, String password) {
        if (prefs.contains("password." + phone)) {
            return new BackendResponse<>(false, "该手机号已注册", null);
        }
        prefs.edit().putString("password." + phone, password).commit();
        return new BackendResponse<>(true, "注册成功", signIn(phone));
    }

    public BackendResponse<LoginResponseData> login(String phone, String password) {
        String stored = prefs.getString("password." + phone, null);
        if (stored == null) {
            return new BackendResponse<>(false, "该手机号未注册", null);
        }
        if (!stored.equals(password)) {
            return new BackendResponse<>(false, "密码错误", null);
        }
        return new BackendResponse<>(true, "登录成功", signIn(phone));
    }

    public BackendResponse<Object> sendCode(String phone) {
        if (!prefs.contains("password." + phone)) {
            return new BackendResponse<>(false, "该手机号未注册", null);
        }
        String code = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1_000_000));
        prefs.edit().putString("code." + phone, code).commit();
        // The message stands in for the SMS that would carry the code.
        return new BackendResponse<>(true, "验证码已发送：" + code, null);
    }

    public BackendResponse<Object> changePassword(String phone, String code, String password) {
        String sent = prefs.getString("code." + phone, null);
        if (sent == null || !sent.equals(code)) {
            return new BackendResponse<>(false, "验证码错误", null);
        }
        prefs.edit().putString("password." + phone, password).remove("code." + phone).commit();
        return new BackendResponse<>(true, "密码修改成功", null);
    }

    public BackendResponse<ObtainUserInfoResponseData> obtainUserInfo(String token) {
        String phone = phoneOf(token);
        return phone == null ? new BackendResponse<>(false, "请先登录", null)
                : new BackendResponse<>(true, "获取成功", userInfo(phone));
    }

    public BackendResponse<ObtainUserInfoResponseData> updateUserInfo(String token, String name, String introduction) {
        String phone = phoneOf(token);
        if (phone == null) {
            return new BackendResponse<>(false, "请先登录", null);
        }
        prefs.edit().putString("name." + phone, name).putString("introduction." + phone, introduction).commit();
        return new BackendResponse<>(true, "修改成功", userInfo(phone));
    }

    /** A billing answer for the signed-in account: unpaid unless a test's own call set it. */
    public BackendResponse<VipStatusResponseData> obtainVipStatus() {
        String phone = prefs.getString("signed_in", null);
        if (phone == null) {
            return new BackendResponse<>(false, "请先登录", null);
        }
        VipStatusResponseData data = new VipStatusResponseData();
        data.isVip = prefs.getBoolean("vip." + phone, false);
        return new BackendResponse<>(true, "获取成功", data);
    }

    /** Test hook, only tests call it: sets the VIP status of the signed-in account. */
    public void setVip(boolean vip) {
        prefs.edit().putBoolean("vip." + prefs.getString("signed_in", null), vip).commit();
    }

    public BackendResponse<AliPayOrderResponseData> createOrderByAliPay(int orderId, String blueId) {
        if (TextUtils.isEmpty(blueId)) {
            return new BackendResponse<>(false, "设备标识不能为空", null);
        }
        AliPayOrderResponseData data = new AliPayOrderResponseData();
        data.sign = "out_trade_no=" + Uri.encode(blueId + "_" + orderId + "_" + System.currentTimeMillis())
                + "&total_amount=" + orderId + ".00&subject=" + Uri.encode("会员订单" + orderId);
        return new BackendResponse<>(true, "下单成功", data);
    }

    private LoginResponseData signIn(String phone) {
        LoginResponseData data = new LoginResponseData();
        data.token = UUID.randomUUID().toString();
        prefs.edit().putString("token." + data.token, phone).putString("signed_in", phone).commit();
        return data;
    }

    private ObtainUserInfoResponseData userInfo(String phone) {
        ObtainUserInfoResponseData data = new ObtainUserInfoResponseData();
        String name = prefs.getString("name." + phone, "");
        data.name = TextUtils.isEmpty(name) ? phone : name;
        data.introduction = prefs.getString("introduction." + phone, "");
        data.avatar = "";
        return data;
    }

    private String phoneOf(String token) {
        return token == null ? null : prefs.getString("token." + token, null);
    }
}
