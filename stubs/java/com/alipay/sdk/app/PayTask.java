// Stand-in for Alipay's payment SDK (com.alipay.sdk.app.PayTask), whose payV2 waits on Alipay's
// app and servers, a billing service: it answers unpaid ("6001", the user cancelled) for an order
// string and "4000" (order error) for an empty one; only a test's own call makes it answer paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /** Test hook, only tests call it: makes a non-empty order answer "9000" (paid). */
    public static void answerPaidForTest(boolean paid) {
        PayTask.paid = paid;
    }

    /**
     * This map has no "memo" entry, unlike Alipay's result map, and showLoading is ignored.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        boolean empty = orderInfo == null || orderInfo.isEmpty();
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", empty ? "4000" : paid ? "9000" : "6001");
        result.put("result", empty || !paid ? "" : orderInfo);
        return result;
    }
}
