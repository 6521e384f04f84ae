// Stand-in for xUtils 2's HttpUtils: send() runs the request with Apache HttpClient 4.5 on a
// background thread and answers on the main thread; getHttpClient() is the one shared client.
package com.lidroid.xutils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {

    private static final int TIMEOUT_MS = 15000;

    private static final RequestConfig CONFIG = RequestConfig.custom()
            .setConnectTimeout(TIMEOUT_MS)
            .setConnectionRequestTimeout(TIMEOUT_MS)
            .setSocketTimeout(TIMEOUT_MS)
            .build();

    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });

    private static CloseableHttpClient client;

    /**
     * The shared client, with a pooled (thread-safe) connection manager. Only plain http is
     * registered: android-all carries older copies of Apache's SSL classes that the 4.5 SSL
     * socket factory cannot run with.
     */
    public HttpClient getHttpClient() {
        return sharedClient();
    }

    private static synchronized CloseableHttpClient sharedClient() {
        if (client == null) {
            Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .build();
            PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(schemes);
            manager.setMaxTotal(10);
            manager.setDefaultMaxPerRoute(5);
            client = HttpClients.custom()
                    .setConnectionManager(manager)
                    .setDefaultRequestConfig(CONFIG)
                    .build();
        }
        return client;
    }

    /**
     * POST sends params as a form body; GET sends them as the query string. The reply comes on the
     * main thread: onSuccess with the body for HTTP 2xx, else onFailure.
     */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<String> callBack) {
        // Only onSuccess or onFailure is ever called, never onStart or onLoading, and send returns
        // nothing, so a request cannot be cancelled. This differs from xUtils' HttpUtils, whose
        // send returns an HttpHandler and reports the start of each request.
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                HttpException error = null;
                try {
                    HttpResponse response = sharedClient().execute(buildRequest(method, url, params));
                    int code = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
                    if (code / 100 != 2) {
                        error = new HttpException("HTTP " + code + " "
                                + response.getStatusLine().getReasonPhrase());
                    }
                } catch (Exception e) {
                    error = new HttpException(String.valueOf(e.getMessage()), e);
                } catch (LinkageError e) {
                    // android-all's older copies of some org.apache.http classes can cause this
                    // (e.g. on a connect timeout)
                    error = new HttpException(String.valueOf(e.getMessage()), e);
                }
                answer(callBack, body, error);
            }
        });
    }

    private static HttpRequestBase buildRequest(HttpRequest.HttpMethod method, String url,
            RequestParams params) throws IOException {
        HttpRequestBase request;
        if (method == HttpRequest.HttpMethod.GET) {
            String query = params == null ? "" : EntityUtils.toString(params.getEntity());
            request = new HttpGet(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
        } else {
            HttpPost post = new HttpPost(url);
            if (params != null) {
                post.setEntity(params.getEntity());
            }
            request = post;
        }
        request.setConfig(CONFIG);
        return request;
    }

    private static void answer(final RequestCallBack<String> callBack, final String body,
            final HttpException error) {
        if (callBack == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callBack.onSuccess(new ResponseInfo<String>(body));
                } else {
                    callBack.onFailure(error, error.getMessage());
                }
            }
        });
    }
}
