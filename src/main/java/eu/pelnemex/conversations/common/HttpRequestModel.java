package eu.pelnemex.conversations.common;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * One backend request: either a URL for the xUtils upload path (params, headers, files) or a
 * Retrofit call. The request name is the API path constant the screens switch on.
 */
public class HttpRequestModel {
    private String url;
    private final String requestName;
    private Call<String> retrofitCall;
    private int method = Request.Method.GET;
    private Map<String, String> params = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private String contentPath;
    /** Multipart part name to local file path. */
    public Map<String, String> multiPathMap = new HashMap<>();

    public HttpRequestModel(String url, String requestName) {
        this.url = url;
        this.requestName = requestName;
    }

    public HttpRequestModel(String requestName, Call<String> call) {
        this.requestName = requestName;
        this.retrofitCall = call;
    }

    public String getRequestName() {
        return requestName;
    }

    public String getUrl() {
        return url;
    }

    /** The URL with the params appended as a query string. */
    public String getUrlWithParams() {
        StringBuilder sb = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = '&';
        }
        return sb.toString();
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    /** The Volley JSON body: none, the params travel in the URL. */
    public JSONObject getRequestBody() {
        return null;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    /** A Retrofit call runs once, so a call already sent is replaced by a fresh clone. */
    public synchronized Call<String> getRetrofitCall() {
        if (retrofitCall != null && retrofitCall.isExecuted()) {
            retrofitCall = retrofitCall.clone();
        }
        return retrofitCall;
    }

    @Override
    public String toString() {
        return "HttpRequestModel{" + requestName + ", url=" + url + ", params=" + params + "} ";
    }
}
