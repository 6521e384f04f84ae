// Stand-in for Alipay's PayTask: a billing stand-in with no payment behind it. pay() always answers
// unpaid (resultStatus 6001, never 9000), whatever order it is given.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {

    private static final String UNPAID = "resultStatus={6001};memo={未接入支付宝，订单未支付};result={}";

    public PayTask(Activity activity) {
    }

    /** Answers in Alipay's result form; callers run it off the main thread. */
    public String pay(String orderInfo) {
        Log.i("PayTask", "pay stand-in: order not paid");
        return UNPAID;
    }
}
