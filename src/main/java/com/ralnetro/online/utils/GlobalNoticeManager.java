/*
 * Fetches a notice as JSON over HTTP with Volley and passes it to a caller's callback as a
 * GlobalNotice, or passes an error string instead. One lazily created instance holds a single
 * request queue, so every check shares that queue. checkForNotice queues an uncached GET. Parse
 * failures and network failures both end in onError.
 */
package com.ralnetro.online.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ralnetro.online.model.GlobalNotice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class to check and fetch global notices from the API
 */
public class GlobalNoticeManager {
    private static final String TAG = "GlobalNoticeManager";
    /**
     * Read from a JVM system property, falling back to the default URL when that property is
     * unset.
     */
    private static final String NOTICE_API_URL = System.getProperty("notice.api.url", "https://notice.example");

    private static GlobalNoticeManager instance;
    private RequestQueue requestQueue;

    private GlobalNoticeManager(Context context) {
        // Using the application context means the queue does not keep a passed-in Activity alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context matters
     * only on the first call and later calls ignore it.
     */
    public static synchronized GlobalNoticeManager getInstance(Context context) {
        if (instance == null) {
            instance = new GlobalNoticeManager(context);
        }
        return instance;
    }

    /**
     * Callback interface for notice check results
     */
    public interface NoticeCheckCallback {
        void onNoticeChecked(GlobalNotice notice);
        void onError(String error);
    }

    /**
     * Check for the latest global notice from the API
     *
     * @param callback The callback to receive the notice data
     */
    public void checkForNotice(final NoticeCheckCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                NOTICE_API_URL,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // If any of the four keys is missing or has the wrong type, getBoolean or
                        // getString throws, so a partly filled notice is never delivered.
                        try {
                            GlobalNotice notice = new GlobalNotice();
                            notice.setActive(response.getBoolean("active"));
                            notice.setMessage(response.getString("message"));
                            notice.setGifUrl(response.getString("gif_url"));
                            notice.setContactLink(response.getString("contact_link"));

                            callback.onNoticeChecked(notice);
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing notice data", e);
                            callback.onError("Failed to parse notice data");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error fetching notice", error);
                        // VolleyError messages can be null, which yields the text "Failed to fetch
                        // notice: null".
                        callback.onError("Failed to fetch notice: " + error.getMessage());
                    }
                }
        );

        // Disable caching to always get fresh data
        request.setShouldCache(false);
        // Queuing starts the request in the background, and this method returns before any
        // callback runs.
        requestQueue.add(request);
    }
}
