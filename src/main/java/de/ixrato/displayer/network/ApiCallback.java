/*
 * Receives a request's outcome: the response body on success, else the Volley error.
 */
package de.ixrato.displayer.network;

import com.android.volley.VolleyError;

public interface ApiCallback {
    void onError(VolleyError error);
    void onSuccess(String response);
}
