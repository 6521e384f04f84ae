// Stand-in for Umeng's MobclickAgent: an analytics stand-in that only writes to the Android log.
package com.umeng.analytics;

import android.util.Log;

public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onProfileSignIn(String userId) {
        Log.i("MobclickAgent", "profile sign in: " + userId);
    }
}
