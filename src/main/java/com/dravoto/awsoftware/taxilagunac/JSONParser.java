package com.dravoto.awsoftware.taxilagunac;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Fetches a URL with GET and parses the reply as a JSON array. Returns null when the call or the
 * parse fails.
 */
public class JSONParser {

    public JSONArray GetJSONfromUrl(String url) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(new HttpGet(url));
            return new JSONArray(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
        } catch (Exception ex) {
            Log.e("JSONParser", "Error:" + ex.getMessage());
            return null;
        }
    }
}
