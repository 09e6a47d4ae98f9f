package com.zenrorel.util;

import android.content.Context;

import common.AppPrefs;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP calls to the app's server; call them off the main thread.
 */
public class InternetUtil {
    private static InternetUtil instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized InternetUtil getInstance() {
        if (instance == null) {
            instance = new InternetUtil();
        }
        return instance;
    }

    public Response get(String url) {
        return send(new Request.Builder().url(url).build());
    }

    public Response postSingleParam(String url, String name, String value) {
        return send(new Request.Builder().url(url).post(new FormBody.Builder().add(name, value).build()).build());
    }

    /** Posts the payload as JSON, with this device's id once the server has given one. */
    public Response postJson(Context context, String url, JSONObject payload) throws JSONException {
        JSONObject body = new JSONObject(payload.toString());
        body.putOpt("device_id", AppPrefs.getPrefs(context).getString("device_id", null));
        return send(new Request.Builder().url(url)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build());
    }

    private Response send(Request request) {
        try (okhttp3.Response response = client.newCall(request).execute()) {
            return new Response(response.code(), response.body().string());
        } catch (IOException e) {
            return new Response(0, e.toString());
        }
    }

    /** A server's answer; code 0 means none came. */
    public static class Response {
        private final int code;
        private final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public boolean isSuccessful() {
            return code >= 200 && code < 300;
        }

        /** No answer, or a server error. */
        public boolean isSystemError() {
            return code == 0 || code >= 500;
        }

        public String getRawResponse() {
            return body;
        }

        /** The body as a JSON object, or null when it is not one. */
        public JSONObject getJson() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return "Response " + code + ": " + body;
        }
    }
}
