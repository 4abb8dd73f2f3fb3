/*
 * Callback for a finished HTTP request: success receives the request model and the raw response
 * text, and failure receives the model, a status code and the Volley error.
 */
package eu.pelnemex.conversations.common.util;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.common.HttpRequestModel;

public interface VolleyListener {
    void onSuccess(final HttpRequestModel model, final String response);

    void onError(HttpRequestModel model, final int statusCode, final VolleyError error);

}
