/*
 * Posts JSON to a remote HTTP API whose base URL comes from the chirp.api.url system property.
 * sendMessages wraps the given map under a "message" key and serializes it with Gson. It posts the
 * result through postJson, reads the whole reply with readStream and accepts it only if the first
 * entry of the returned JSON array has status "sent" or "queued". Transport and parse failures
 * become SendException, and any other status becomes its subclass StatusException. ping uses the
 * same two helpers but turns every failure into false.
 */
package com.lorvetec.chirp.alarmdata;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudClient {

    /**
     * Read on every call, so a changed chirp.api.url setting takes effect for the next request.
     */
    private static String apiUrl() {
        return System.getProperty("chirp.api.url", "https://api.vendor.example");
    }

    /**
     * Throws IOException for any response code other than 200 or 201, after logging the code and
     * message; otherwise returns the body stream for the caller to read to the end.
     */
    private static InputStream postJson(String url, String json) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(5000);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        byte[] postBytes = json.getBytes("UTF-8");
        // The announced length is the UTF-8 byte count, not the character count, so a body with
        // multi-byte characters is sent with its true size; it has to be set before
        // getOutputStream is called.
        con.setFixedLengthStreamingMode(postBytes.length);
        OutputStream os = con.getOutputStream();
        os.write(postBytes);
        if (con.getResponseCode() != 200 && con.getResponseCode() != 201) {
            Log.e("Chirp", con.getResponseCode() + " " + con.getResponseMessage());
            throw new IOException("Response status not 200/201");
        }
        return con.getInputStream();
    }

    private static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len = is.read(buffer);
        while (len != -1) {
            // Bytes are gathered and decoded once with the platform charset, so a multi-byte
            // character split across two reads stays whole.
            response.write(buffer, 0, len);
            len = is.read(buffer);
        }
        return response.toString();
    }

    public static void sendMessages(Map<String, Object> messages, boolean multiple) throws SendException {
        // With multiple set the path is /send_multiple/, otherwise /send/.
        String url = apiUrl() + "/send" + (multiple ? "_multiple" : "") + "/";
        Map varsMap = new HashMap();
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            varsMap.put("message", messages);
            InputStream is = postJson(url, gson.toJson(varsMap));
            String reply = readStream(is);
            // The reply must be a JSON array; an empty array or a missing status field raises
            // JSONException and so becomes the parse SendException.
            JSONArray ja = new JSONArray(reply);
            JSONObject jo = ja.getJSONObject(0);
            String status = jo.getString("status");
            if (!("sent".equals(status) || "queued".equals(status))) {
                // StatusException matches neither catch below, so it reaches the caller as is,
                // with the raw reply as its message.
                throw new StatusException(reply);
            }
        } catch (IOException e) {
            throw new SendException("Send fails", e);
        } catch (JSONException e) {
            throw new SendException("Could not parse send response", e);
        }
    }

    public static boolean ping() {
        boolean ok;
        try {
            String reply = readStream(postJson(apiUrl() + "/ping/", "{}"));
            // Only a body containing PONG! counts as reachable; an error status, timeout or any
            // other exception gives false.
            ok = reply.contains("PONG!");
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    public static class SendException extends Exception {
        public SendException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class StatusException extends SendException {
        public StatusException(String message) {
            super(message, null);
        }
    }
}
