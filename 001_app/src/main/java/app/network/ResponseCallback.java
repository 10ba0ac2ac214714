/*
 * Single sink for request outcomes; the listener classes adapt Volley results into it.
 */
package app.network;

public interface ResponseCallback {
    void onResponse(Object response);
    void onError(String err);
}
