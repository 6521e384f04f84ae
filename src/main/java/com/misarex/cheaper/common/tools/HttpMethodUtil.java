/*
 * Sends one POST per instance to the API base plus a path, and routes the reply. A JSON object
 * whose status reads as "1" goes whole to DataCallBack.returnMessage; anything else shows a toast
 * and calls fail(true). The request starts inside the constructor, so creating the object is the
 * whole call. The optional progress dialog is shown before sending and dismissed before either
 * callback runs. Every instance shares one static HttpUtils, and the static helpers build the API
 * base and image prefix, letting the cheaper.server system property replace the compiled
 * addresses.
 */
package com.misarex.cheaper.common.tools;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.misarex.cheaper.common.Bean.FinalVarible;

import java.net.URI;

/**
 * 接口请求：POST 参数到 main + path，返回 status 为 "1" 时把整个 JSON 交给 returnMessage。
 * 设置了系统属性 cheaper.server 时，用它替换接口和图片地址的主机部分。
 */
public class HttpMethodUtil {

    private static final String SERVER_PROPERTY = "cheaper.server";
    /**
     * Shared by all instances and all requests; nothing per-request is kept on it.
     */
    private static final HttpUtils httpUtils = new HttpUtils();

    private final Context context;
    private final Dialog progressDialog;
    private final DataCallBack callBack;

    // type 不影响请求，都是 POST
    public HttpMethodUtil(int type, Context context, String path, RequestParams params,
                          Dialog progressDialog, DataCallBack callBack) {
        this(context, path, params, progressDialog, callBack);
    }

    public HttpMethodUtil(Context context, String path, RequestParams params,
                          Dialog progressDialog, DataCallBack callBack) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.callBack = callBack;
        if (progressDialog != null) {
            progressDialog.show();
        }
        // path is appended directly to the base, so it starts with "/" and may carry a query, e.g.
        // "/userapi/get_order_list?p=2".
        httpUtils.send(HttpRequest.HttpMethod.POST, mainUrl() + path, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Dismissing before the callback means a callback that starts another request with
                // the same dialog, as LoginActivity does, gets it shown again rather than closed
                // afterwards.
                dismiss();
                answer(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismiss();
                Toast.makeText(HttpMethodUtil.this.context, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
                // Network failures and refused replies both end in fail(true), so callers cannot
                // tell them apart by the flag.
                HttpMethodUtil.this.callBack.fail(true);
            }
        });
    }

    private void dismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void answer(String json) {
        String status = null;
        String msg = null;
        try {
            // Text that is not JSON, or JSON that is not an object, throws here; status then stays
            // null and the reply is treated as refused with the generic message.
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            status = text(object.get("status"));
            msg = text(object.get("msg"));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Both "status":"1" and "status":1 pass, since text() turns a number primitive into its
        // string form; the whole raw reply, not just its data, is handed on.
        if ("1".equals(status)) {
            callBack.returnMessage(json);
        } else {
            Toast.makeText(context, msg != null ? msg : "请求失败", Toast.LENGTH_SHORT).show();
            callBack.fail(true);
        }
    }

    private static String text(JsonElement element) {
        // Missing keys, JSON null, objects and arrays all count as absent.
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return null;
        }
        return element.getAsString();
    }

    /**
     * 接口地址，例如 http://127.0.0.1:8080/api/1
     */
    private static String mainUrl() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null) {
            return FinalVarible.main;
        }
        return server + URI.create(FinalVarible.main).getPath();
    }

    /**
     * 图片地址前缀
     */
    private static String imgUrl() {
        String server = System.getProperty(SERVER_PROPERTY);
        // Here the property replaces the whole prefix, not only the host, so picPath is appended
        // to its value as it is.
        return server == null ? FinalVarible.img_path : server;
    }

    public static void showImage(ImageView imageView, String picPath) {
        // A new BitmapUtils is built on every call; showImage2 does exactly the same.
        new BitmapUtils(imageView.getContext()).display(imageView, imgUrl() + picPath);
    }

    public static void showImage2(ImageView imageView, String picPath) {
        new BitmapUtils(imageView.getContext()).display(imageView, imgUrl() + picPath);
    }

    public interface DataCallBack {
        /**
         * Receives the complete reply text, which callers parse themselves.
         */
        void returnMessage(String data);

        void fail(boolean fail);
    }
}
