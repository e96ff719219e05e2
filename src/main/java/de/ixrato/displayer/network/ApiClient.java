package de.ixrato.displayer.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ApiClient {

    /**
     * The server's base address, from the setting "server_address" in the default preferences.
     */
    public static String serverAddress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("server_address", "https://www.signage.example");
    }

    public static void request(final Context context, RequestQueue requestQueue, final int method, String path, final Map<String, String> params, final ApiCallback apiCallback){
        final SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);

        // Every request goes to the server's API base; the path only adds segments below it.
        Uri.Builder builder = Uri.parse(serverAddress(context) + "/api/v3").buildUpon();
        // The path is appended segment by segment, so "status" and "/status" request the same
        // endpoint. A leading or doubled "/" yields empty segments, which are passed to appendPath
        // as they are.
        for (String s : path.split("/")){
            builder.appendPath(s);
        }

        String url = builder.build().toString();

        Log.d("RestClient", url);

        // The request is only queued here; both callbacks fire later, and this method returns
        // before any response.
        requestQueue.add(new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                apiCallback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is passed on as it is, so onError may receive null and handlers must
                // allow for it.
                apiCallback.onError(error);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                
                String authToken = sharePref.getString("token", "");
                // Empty stored values are left out instead of sent as blank headers.
                if (!authToken.isEmpty()){
                    headers.put("Authorization", "Bearer " + authToken);
                }
                
                String instanceId = sharePref.getString("InstanceID", "");
                if (!instanceId.isEmpty()){
                    headers.put("InstanceID", instanceId);
                }

                String deviceToken = sharePref.getString("DeviceToken", "");
                if (!deviceToken.isEmpty()){
                    headers.put("DeviceToken", deviceToken);
                }

                headers.put("BuildVersion", Build.VERSION.RELEASE);
                headers.put("BuildSdk", String.valueOf(Build.VERSION.SDK_INT));
                
                // Stays "x.x.x" if the package lookup fails.
                String appVersion = "x.x.x";
                try {
                    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                
                headers.put("AppVersion", appVersion);

                // POST is the form-body case; other methods get no Content-Type header.
                if (method == Request.Method.POST){
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                }
                
                return headers;
            }
        });
    }
}
