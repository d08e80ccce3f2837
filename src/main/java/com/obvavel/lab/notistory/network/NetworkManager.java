/*
 * A singleton that reads the base URL once from resources. requestSync puts both the JSON building
 * and the blocking HTTP call inside Single.fromCallable, so nothing runs until someone subscribes,
 * and the work runs on whatever scheduler the subscriber chooses. post sends a UTF-8 JSON body and
 * returns the response text. Any non-2xx status becomes an IOException, which the Single delivers
 * as an error.
 */
package com.obvavel.lab.notistory.network;

import android.content.Context;

import com.obvavel.lab.notistory.R;
import com.obvavel.lab.notistory.network.model.SyncModel;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import io.reactivex.Single;

/**
 * Talks to the sync server whose address is the string resource sync_url.
 */
public class NetworkManager {
    private static NetworkManager instance;
    private final String syncUrl;

    private NetworkManager(Context context) {
        syncUrl = context.getString(R.string.sync_url);
    }

    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * POSTs the model as JSON to &lt;sync url&gt;/sync when subscribed; emits the response body.
     */
    public Single<String> requestSync(SyncModel model) {
        // A JSONException from the puts or an IOException from post reaches subscribers through
        // onError.
        return Single.fromCallable(() -> {
            JSONObject json = new JSONObject()
                    .put("phModel", model.getPhModel())
                    .put("appVersion", model.getAppVersion())
                    .put("phTelecom", model.getPhTelecom())
                    .put("osVersion", model.getOsVersion())
                    .put("lang", model.getLang())
                    .put("adId", model.getAdId());
            return post(syncUrl + "/sync", json.toString());
        });
    }

    private String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // 200 and 204 pass; 301 gives 3 and 500 gives 5, and both fail. The -1 returned for an
            // unreadable response gives 0 and fails.
            if (code / 100 != 2) {
                throw new IOException("sync failed: HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream and at least 1 otherwise for this buffer, so
                // the loop stops only at the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    response.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return response.toString("UTF-8");
            }
        } finally {
            // Disconnects on every path, including a failed status or an exception during writing.
            connection.disconnect();
        }
    }
}
