// Stand-in for ShareSDK's ShareSDK: there is no SDK to start; OnekeyShare uses Android's own chooser.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
    }
}
