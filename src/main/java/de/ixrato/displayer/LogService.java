package de.ixrato.displayer;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import de.ixrato.displayer.network.ApiCallback;
import de.ixrato.displayer.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

/** Service zum Melden von Lognachrichten an den Server */
public class LogService extends IntentService {

    public LogService() {
        super(LogService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Reads the "message" extra; a missing extra puts a null value into the params map.
        String message = intent.getStringExtra("message");
        Map<String, String> params = new HashMap<String, String>();
        params.put("message", message);
        RequestQueueHolder queueHolder = RequestQueueHolder.getInstance(getApplicationContext());

        // The log is posted; the result is ignored either way, so a failed report is never
        // retried.
        ApiClient.request(getApplicationContext(), queueHolder.getRequestQueue(), Request.Method.POST, "/device/log", params, new ApiCallback() {

            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(VolleyError error) {
                // Kein Logeintrag, kein Problem.
            }
        });
        // IntentService stops itself once every queued intent is handled.
    }
}
