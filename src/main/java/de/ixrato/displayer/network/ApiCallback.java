package de.ixrato.displayer.network;

import b.a.a.t;

/**
 * Receives exactly one of onError or onSuccess per request made through ApiClient.
 */
public interface ApiCallback {
    void onError(t error);
    void onSuccess(String response);
}
