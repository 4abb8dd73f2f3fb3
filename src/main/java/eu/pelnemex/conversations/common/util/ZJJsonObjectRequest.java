/*
 * Volley JSON request built from an HttpRequestModel. The constructor takes method, URL with query
 * parameters and body from the model, and getHeaders sends only the session token.
 */
package eu.pelnemex.conversations.common.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import eu.pelnemex.conversations.common.HttpRequestModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ZJJsonObjectRequest extends JsonObjectRequest {
    /**
     * Copied from the model at construction and not read again in this class.
     */
    private Map<String, String> params;

    public ZJJsonObjectRequest(HttpRequestModel httpRequestModel, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(httpRequestModel.getMethod(), httpRequestModel.getUrlWithParams(), httpRequestModel.getRequestBody(), listener, errorListener);

        this.params = httpRequestModel.getParams();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map holding only the token, so headers set on the model are not sent. With no
        // current account the map is empty.
        Map<String, String> headers = new HashMap<>();

        if(ConversationApplication.currentAccount != null) {
            headers.put(UrlUtil.TOKEN, ConversationApplication.currentAccount.getPassword());
        }

        return headers;
    }
}
