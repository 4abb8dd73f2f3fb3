/*
 * Sends the app's server requests and file transfers through three HTTP stacks, all held by one
 * enum singleton. JSON calls go through a cached Retrofit service whose OkHttp client adds token
 * and device headers. When merging is requested they go through Volley queues kept per context
 * class instead. Multipart uploads and file downloads go through xUtils on priority executors.
 * Replies share an envelope of resultCode, result and resultMsg: 200 passes the result text to
 * VolleyListener.onSuccess, token failures are posted on EventBus as TokenError, and other codes
 * go to onError.
 */
package eu.pelnemex.conversations.common.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import eu.pelnemex.conversations.common.AutoPriorityExecutor;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.error.TokenError;
import eu.pelnemex.conversations.http.DownloadTask;
import eu.pelnemex.conversations.utils.DeviceUtils;

import io.bugtags.agent.instrumentation.okhttp3.OkHttp3Instrumentation;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.http.app.RedirectHandler;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * HTTP请求工具类，用于服务端网络请求
 */
public enum HttpUtil {
    /**
     * The single instance, so every field below except lastToken is shared by all callers through
     * INSTANCE.
     */
    INSTANCE;
    /**
     * Cached Retrofit proxy, built lazily and replaced by getRequestService when the account's
     * password value changes.
     */
    private RequestService requestService;
    private final static String TAG = "HttpUtil";
    //最大请求重试次数
    private static final int MAX_RETRIES = 2;
    //请求响应超时时间
    private static final int TIME_OUT = 1500;

    //视频下载线程池
    private PriorityExecutor downloadExecutor = new PriorityExecutor(100, false);
    /**
     * Pool of one thread, so TS downloads and their redirects run one after another;
     * cancelDownloadTsTask replaces this pool rather than reusing it.
     */
    private PriorityExecutor downloadExecutor_ts = new PriorityExecutor(1, true);
    /**
     * Wraps the shared download pool; downloadVideo submits tasks here and cancelDownloadVideoTask
     * calls cancel on it.
     */
    private AutoPriorityExecutor downloadVideoExecutor = new AutoPriorityExecutor(downloadExecutor);

    /**
     * Keyed by the context's class name, so every instance of the same Activity class shares one
     * Volley queue; no code here removes entries.
     */
    private ConcurrentHashMap<String, RequestQueue> requestQueMap = new ConcurrentHashMap<String, RequestQueue>();

    HttpUtil() {
    }

    /**
     * Locks on the class so concurrent callers neither build two services nor see one
     * half-assigned. The scalars converter is registered before Gson, so String return types get
     * the raw body and other types go through Gson.
     */
    public RequestService getRequestService() {
        synchronized (HttpUtil.class) {
            // Example: lastToken is "a" and the user signs in with "b", so a new service is built,
            // genericClient records "b", and later calls reuse that service.
            if (requestService == null || isTokenRefreshed()) {
                requestService = new Retrofit.Builder()
                        .baseUrl(UrlUtil.host("https://sns.valrera.com"))
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(HttpUtil.genericClient())
                        .build()
                        .create(RequestService.class);
            }
            // Returned inside the lock, so callers never see a service that another thread is
            // replacing at the same moment.
            return requestService;
        }
    }

    /**
     * Password value last baked into a client; only genericClient writes it, and only when that
     * value is non-empty.
     */
    private static String lastToken = "";

    /**
     * A null password counts as "", and with no account this returns false, so the cached service
     * is kept after logout.
     */
    private boolean isTokenRefreshed() {
        return ConversationApplication.currentAccount != null && !lastToken.equals(ConversationApplication.currentAccount.getPassword() == null ? "" : ConversationApplication.currentAccount.getPassword());
    }

    /**
     * The connect timeout always applies, but redirect following and the header interceptor are
     * added only when an account with a non-empty password exists at build time; otherwise the
     * client is bare.
     */
    public static OkHttpClient genericClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(Constants.TimeOut.CONNECT_TIMEOUT, TimeUnit.SECONDS);
        if (ConversationApplication.currentAccount != null && ConversationApplication.currentAccount.getPassword() != null && !ConversationApplication.currentAccount.getPassword().equals("")) {
            // Recording the value here makes isTokenRefreshed return false until the password
            // changes again.
            lastToken = ConversationApplication.currentAccount.getPassword();
            builder.followRedirects(true);
            builder.followSslRedirects(true);
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // The account is read again for every request, not once when the client was
                    // built, so a later login or logout changes the header without a rebuild.
                    Headers headers = chain.request().headers();
                    String token = ConversationApplication.currentAccount != null ? ConversationApplication.currentAccount.getPassword() : "";
                    // A non-empty token header set by the caller is kept; otherwise the current
                    // password is used, or "" once the account is gone.
                    Headers fixedHeaders = headers.get("token") != null && !headers.get("token").equals("") ? headers : headers.newBuilder().set("token", token).build();
                    // Device headers are always overwritten, even when the caller supplied its own
                    // values.
                    fixedHeaders = fixedHeaders.newBuilder().set("device_id", DeviceUtils.getDeviceId()).set("app_generated_id", DeviceUtils.getAppGeneratedId()).set("device_type", DeviceUtils.getDeviceType()).build();
                    Request.Builder requestBuilder = chain.request().newBuilder().headers(fixedHeaders);
                    // The rebuilt request is passed through the instrumentation helper instead of
                    // calling requestBuilder.build() directly.
                    return chain.proceed(OkHttp3Instrumentation.build(requestBuilder));
                }
            });
        }
        return builder.build();
    }

    /**
     * 普通请求队列管理
     *
     * @param context
     * @return
     */
    public RequestQueue getRequestQue(Context context) {
        // Fast path: a queue already stored for this class is returned without creating a new one.
        RequestQueue oldRequestQue = requestQueMap.get(context.getClass().toString());
        if (oldRequestQue != null) {
            return oldRequestQue;
        }
        // Volley.newRequestQueue starts its dispatcher threads at once, which is why a queue that
        // loses the race below has to be stopped.
        RequestQueue newRequestQue = Volley.newRequestQueue(context);
        // putIfAbsent keeps whichever queue was stored first, so concurrent callers for the same
        // class get the same queue, and the queue that lost is stopped.
        oldRequestQue = requestQueMap.putIfAbsent(context.getClass().toString(), newRequestQue);
        if (oldRequestQue == null) {
            return newRequestQue;
        }

        newRequestQue.stop();
        return oldRequestQue;
    }

    /**
     * 发送文件上传请求
     *
     * @param request
     * @param volleyListener
     */
    public void sendUploadRequest(final HttpRequestModel request, final VolleyListener volleyListener) {
        // The token is taken from the request's params map and sent as a query parameter, not as a
        // header.
        RequestParams params = new RequestParams(request.getUrl());
        params.addQueryStringParameter("token", request.getParams().get("token"));
        params.setMethod(HttpMethod.POST);
        params.setMultipart(true);

        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            params.setHeader(entry.getKey(), entry.getValue());
        }

        // A non-empty multiPathMap maps each form field name to a file path; otherwise the single
        // contentPath goes under the field "file". If any file is missing, FILE_NOT_EXIST is
        // reported and nothing is sent.
        if (!request.multiPathMap.isEmpty()) {

            for (Map.Entry<String, String> entry : request.multiPathMap.entrySet()) {
                String name = entry.getKey();
                String filePath = entry.getValue();
                File tmpFile = new File(filePath);
                if (tmpFile.exists()) {
                    params.addBodyParameter(name, tmpFile, "*/*");
                } else {
                    volleyListener.onError(request, Constants.LocalErrorCode.FILE_NOT_EXIST, new VolleyError("文件不存在"));
                    return;
                }
            }
        } else {
            File tmpFile = new File(request.getContentPath());
            if (tmpFile.exists()) {
                params.addBodyParameter("file", tmpFile, "*/*");
            } else {
                volleyListener.onError(request, Constants.LocalErrorCode.FILE_NOT_EXIST, new VolleyError("文件不存在"));
                return;
            }
        }


        // Logged at error level only so it shows in filtered logs; the send itself starts on the
        // next call.
        Log.e(TAG, "actually upload time");


        // Codes passed on: the server resultCode when it isn't 200, 50002 for an unparsable body,
        // REQUEST_CANCELED for a cancel, and 50001 for a transport failure.
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {


            @Override
            public void onSuccess(String s) {

                // The result field must be a JSON object; an array or plain value throws, so a 200
                // reply like {"resultCode":200,"result":[1]} is reported as JSON_ERROR with the
                // raw body.
                try {
                    JSONObject object = new JSONObject(s);
                    int resultCode = object.getInt("resultCode");
                    if (resultCode == 200) {
                        String result = object.getJSONObject("result").toString();
                        volleyListener.onSuccess(request, result);

                    } else {
                        // On a non-200 code the server's resultMsg becomes the error message; a
                        // missing resultMsg falls into the JSON_ERROR branch.
                        volleyListener.onError(request, object.getInt("resultCode"), new VolleyError(object.getString("resultMsg")));
                    }
                } catch (JSONException e) {
                    volleyListener.onError(request, Constants.LocalErrorCode.JSON_ERROR, new VolleyError(s));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Every transport failure, including HTTP status errors, is reported here as the
                // same local network code.
                volleyListener.onError(request, Constants.LocalErrorCode.NETWORK_ERROR, new VolleyError(throwable.getMessage()));

            }

            @Override
            public void onCancelled(CancelledException e) {
                // The cancel case reports the REQUEST_CANCELED code, so callers can tell it apart
                // from a failed upload.
                volleyListener.onError(request, eu.pelnemex.conversations.common.Constants.LocalErrorCode.REQUEST_CANCELED, new VolleyError(e.getMessage()));

            }

            // Nothing to release; each outcome has already been reported in its own callback.
            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * Same upload as sendUploadRequest, but it returns the xUtils handle so the transfer can be
     * cancelled. It returns null when a file is missing, so callers must check for null before
     * cancelling.
     */
    public Callback.Cancelable sendUploadTsRequest(final HttpRequestModel request, final VolleyListener volleyListener) {
        RequestParams params = new RequestParams(request.getUrl());
        params.addQueryStringParameter("token", request.getParams().get("token"));
        params.setMethod(HttpMethod.POST);
        params.setMultipart(true);

        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            params.setHeader(entry.getKey(), entry.getValue());
        }

        if (!request.multiPathMap.isEmpty()) {

            for (Map.Entry<String, String> entry : request.multiPathMap.entrySet()) {
                String name = entry.getKey();
                String filePath = entry.getValue();
                File tmpFile = new File(filePath);
                if (tmpFile.exists()) {
                    params.addBodyParameter(name, tmpFile, "*/*");
                } else {
                    volleyListener.onError(request, Constants.LocalErrorCode.FILE_NOT_EXIST, new VolleyError("文件不存在"));
                    return null;
                }
            }
        } else {
            File tmpFile = new File(request.getContentPath());
            if (tmpFile.exists()) {
                params.addBodyParameter("file", tmpFile, "*/*");
            } else {
                volleyListener.onError(request, Constants.LocalErrorCode.FILE_NOT_EXIST, new VolleyError("文件不存在"));
                return null;
            }
        }


        Log.e(TAG, "actually upload time");

        // The handle from x.http().post is returned to the caller; cancelling it leads to
        // onCancelled below.
        return x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {


            @Override
            public void onSuccess(String s) {

                try {
                    JSONObject object = new JSONObject(s);
                    int resultCode = object.getInt("resultCode");
                    if (resultCode == 200) {
                        String result = object.getJSONObject("result").toString();
                        volleyListener.onSuccess(request, result);

                    } else {
                        // Unlike sendUploadRequest, the error text here is the result object, so a
                        // non-200 reply without an object result becomes JSON_ERROR instead.
                        volleyListener.onError(request, object.getInt("resultCode"), new VolleyError(object.getJSONObject("result").toString()));
                    }
                } catch (JSONException e) {
                    volleyListener.onError(request, Constants.LocalErrorCode.JSON_ERROR, new VolleyError(s));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // An xUtils HttpException carries the HTTP status, so, for example, a 404 reply
                // reaches the listener as code 404 rather than the generic network code.
                int errorCode = Constants.LocalErrorCode.NETWORK_ERROR;
                if (throwable instanceof org.xutils.ex.HttpException) {
                    errorCode = ((org.xutils.ex.HttpException) throwable).getCode();
                }
                volleyListener.onError(request, errorCode, new VolleyError(throwable.getMessage()));

            }

            @Override
            public void onCancelled(CancelledException e) {
                // Reported with the cancel code, which also covers a cancel made through the
                // returned handle.
                volleyListener.onError(request, eu.pelnemex.conversations.common.Constants.LocalErrorCode.REQUEST_CANCELED, new VolleyError(e.getMessage()));

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 启动HTTP请求
     *
     * @param request
     * @param context
     */
    public void sendHttpRequest(final HttpRequestModel request, final VolleyListener listener, Context context, boolean isMergeRequest) {
        // Requests with the same name are merged while one is in flight. A duplicate that arrives
        // before the first one finishes is dropped, and its listener is never called.
        if (isMergeRequest) {
            // 1.不存在同名的请求，直接发送请求
            if (requestMergeMap.putIfAbsent(request.getRequestName(), request) == null) {
                // 构建请求类并执行请求
                ZJJsonObjectRequest requestBody = new ZJJsonObjectRequest(request, new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        // 请求结束，移除集合中的请求
                        requestMergeMap.remove(request.getRequestName());
                        // Only the first request's listener receives the parsed reply; merged
                        // duplicates got no callback.
                        parseResponse(request, object, listener);
                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // 请求失败，同样移除集合中的请求
                        requestMergeMap.remove(request.getRequestName());
                        // Volley errors all map to the network code here, whatever the HTTP status
                        // was.
                        listener.onError(request, Constants.LocalErrorCode.NETWORK_ERROR, error);
                    }


                });
                // 将请求添加到消息队列中
                getRequestQue(context).add(requestBody);
            }
        } else {
            // Without merging, the Retrofit path is used and the context plays no part.
            sendHttpRequest(request, listener, context);
        }
    }

    //用于数据推送的请求合并
    private ConcurrentHashMap<String, HttpRequestModel> requestMergeMap = new ConcurrentHashMap<String, HttpRequestModel>();

    /**
     * 启动HTTP请求
     *
     * @param request
     * @param context
     */
    public void sendHttpRequest(final HttpRequestModel request, final VolleyListener listener, Context context) {
        // getRetrofitCall must return a call that has not yet been executed, since a Retrofit call
        // can only be enqueued once.
        request.getRetrofitCall().enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                try {
                    // A non-2xx reply and a body that is not valid JSON are both sent to
                    // onFailure, so the listener sees NETWORK_ERROR rather than JSON_ERROR.
                    if (response.isSuccessful()) {
                        JSONObject object = new JSONObject(response.body());
                        parseResponse(request, object, listener);
                    } else {
                        onFailure(call, new Exception(response.message() + ""));
                    }
                } catch (JSONException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A null throwable still produces an error callback, with the message "unknown".
                if (t != null) {
                    Log.e("HttpUtil", request.toString() + t.getMessage());
                    listener.onError(request, Constants.LocalErrorCode.NETWORK_ERROR, new VolleyError(t.getMessage()));
                } else {
                    Log.e("HttpUtil", request.toString() + "failed!");
                    listener.onError(request, Constants.LocalErrorCode.NETWORK_ERROR, new VolleyError("unknown"));
                }
            }
        });

    }


    /**
     * 解析网络请求返回的数据
     * 返回服务端的 resultCode，解析失败时返回 0
     *
     * @param request
     * @param object
     * @param listener
     * @return
     */
    private int parseResponse(final HttpRequestModel request, JSONObject object, VolleyListener listener) {
        // A 200 result is tried as an object, then an array, then a boolean. For example,
        // "result":[1,2] yields "[1,2]" and "result":true yields "true", while a number such as 5
        // fails all three, reaches the outer catch and is reported as JSON_ERROR.
        int resultCode = 0;
        try {
            resultCode = object.getInt("resultCode");
            if (resultCode == 200) {
                String result = null;
                try {
                    result = object.getJSONObject("result").toString();
                } catch (JSONException e) {
                    try {
                        result = object.getJSONArray("result").toString();
                    } catch (JSONException ee) {
                        result = String.valueOf(object.getBoolean("result"));
                    }
                }
                listener.onSuccess(request, result);
            } else if (resultCode == Constants.NetErrorCode.TOKEN_EXPIRED || resultCode == Constants.NetErrorCode.TOKEN_INCORRECT || resultCode == Constants.NetErrorCode.TOKEN_NEED || resultCode == Constants.NetErrorCode.TOKEN_REFRESH_EXPIRED || resultCode == Constants.NetErrorCode.TOKEN_REFRESH_INVALIDED) {
                EventBus.getDefault().post(new TokenError(0));
            } else if (resultCode == Constants.NetErrorCode.TOKEN_EXPIRED_KICKED_OUT) {
                // Being kicked out is posted as TokenError(1), again without calling the listener.
                EventBus.getDefault().post(new TokenError(1));
            } else {
                Log.e("HttpUtil", request.toString() + "failed!");
                // Every other code is passed through with the server's resultMsg as the error
                // text.
                listener.onError(request, object.getInt("resultCode"), new VolleyError(object.getString("resultMsg")));
            }
        } catch (JSONException e) {
            // Reached when resultCode is missing or not an int, or when a non-200 reply lacks
            // resultMsg; the whole object is used as the message.
            listener.onError(request, Constants.LocalErrorCode.JSON_ERROR, new VolleyError(object.toString()));
            resultCode = 0;
        }

        // Returns the server code, or 0 when parsing failed; the callers shown here ignore it.
        return resultCode;
    }

    /**
     * 下载文件
     *
     * @param url      下载地址
     * @param savePath 保存路径
     * @param callback 回调
     */
    public void downloadFile(String url, String savePath, final DownloadCallback callback) {
        // Uses the background-normal priority as the default.
        downloadFile(url, savePath, callback, Priority.BG_NORMAL);
    }

    /**
     * 下载文件
     *
     * @param task
     */
    public void downloadFile(DownloadTask task) {
        // Runs on the shared 100-thread pool with auto-resume, so a partly written file at
        // savePath can be continued rather than restarted.
        RequestParams params = new RequestParams(task.url);
        params.setExecutor(downloadExecutor);
        params.setAutoResume(true);
        params.setSaveFilePath(task.savePath);
        params.setPriority(task.priority);
        x.http().get(params, task.callback);
    }

    /**
     * 下载文件
     *
     * @param url      下载地址
     * @param savePath 保存路径
     * @param callback 回调
     */
    public void downloadFile(String url, String savePath, final DownloadCallback callback, Priority priority) {
        // Same settings as the DownloadTask overload, with each value passed in separately.
        RequestParams params = new RequestParams(url);
        params.setExecutor(downloadExecutor);
        params.setAutoResume(true);
        params.setSaveFilePath(savePath);
        params.setPriority(priority);
        x.http().get(params, callback);
    }

    /**
     * 下载一个视频
     *
     * @param task 一个下载任务任务
     */
    public void downloadVideo(DownloadTask task) {
        // An existing regular file counts as already downloaded: onSuccess and onFinished run
        // synchronously on the caller's thread and no request is made.
        boolean isNeedDownload = true;

        File file = new File(task.savePath);
        if (file.exists()) {
            isNeedDownload = false;
            if (file.isDirectory()) {
                isNeedDownload = true;
                // A directory sitting at the save path is deleted before the download is queued.
                file.delete();
            } else {
                task.callback.onSuccess(file);
                task.callback.onFinished();
            }
        }

        if (isNeedDownload) {
            // The task is queued on the video executor, not started directly.
            downloadVideoExecutor.execute(task);
        }
    }

    /**
     * 下载TS文件
     *
     * @param url      请求地址
     * @param savePath 存储地址
     * @param callback 下载回调
     */
    public Callback.Cancelable downloadTSVideo(final String url, final String savePath, DownloadCallback callback) {
        // Requires ConversationApplication.currentAccount to be set, since its password is read
        // directly for the token header.
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(savePath);
        params.setHeader("token", ConversationApplication.currentAccount.getPassword());
        params.setExecutor(downloadExecutor_ts);

        // The redirect is rebuilt by hand so the follow-up request keeps the same save path and
        // the single-thread TS pool.
        params.setRedirectHandler(new RedirectHandler() {
            @Override
            public RequestParams getRedirectParams(UriRequest request) {
                RequestParams result = null;

                // Location or location
                String location = null;
                Map<String, List<String>> reponseHeaders = request.getResponseHeaders();
                // The header map may keep the server's casing, so "Location" is tried first and
                // the lowercase key is used only when that key is absent.
                if (reponseHeaders.containsKey("Location")) {
                    List<String> locationList = reponseHeaders.get("Location");
                    if (locationList != null && !locationList.isEmpty()) {
                        location = locationList.get(0);
                    }
                } else {
                    List<String> locationList = reponseHeaders.get("Location".toLowerCase());
                    if (locationList != null && !locationList.isEmpty()) {
                        location = locationList.get(0);
                    }
                }

                if (location != null && !location.isEmpty()) {
                    result = new RequestParams(location);
                    result.setSaveFilePath(savePath);
                    // The token is forwarded only when the redirect stays on the original host.
                    // For example, a hop from one host to another is sent without it.
                    if (isSameHost(url, location)) {
                        result.setHeader("token", ConversationApplication.currentAccount.getPassword());
                    }
                    result.setExecutor(downloadExecutor_ts);
                }
                return result;
            }
        });

        return x.http().get(params, callback);
    }

    /**
     * Hosts are compared case-insensitively. A relative Location such as "/seg.ts" has no host,
     * and a null host on either side gives false.
     */
    private static boolean isSameHost(String originalUrl, String targetUrl) {
        String originalHost = Uri.parse(originalUrl).getHost();
        String targetHost = Uri.parse(targetUrl).getHost();
        return originalHost != null && originalHost.equalsIgnoreCase(targetHost);
    }

    /**
     * 停止传输TS文件
     */
    public void cancelDownloadTsTask() {
        // Checked for null before use; shutdownNow is called on the existing pool's underlying
        // thread pool.
        if (downloadExecutor_ts != null) {
            // shutdownNow interrupts running TS transfers and drops queued ones; a new pool of the
            // same kind takes the TS downloads started later.
            downloadExecutor_ts.getThreadPoolExecutor().shutdownNow();
            downloadExecutor_ts = new PriorityExecutor(1, true);
        }
    }

    /**
     * 停止下载和传输任务
     */
    public void cancelDownloadVideoTask() {
        // Stops queued video downloads first, then asks TransferTsManager to cancel every transfer
        // it tracks.
        if (downloadVideoExecutor != null) {
            downloadVideoExecutor.cancel();
        }
        TransferTsManager.INSTANCE.cancelAllDownload();
    }
}
