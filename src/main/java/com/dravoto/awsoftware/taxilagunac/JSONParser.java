package com.dravoto.awsoftware.taxilagunac;

import android.util.Log;

import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Fetches a URL and parses the reply as a JSON array. Returns null when the call or the parse
 * fails.
 */
public class JSONParser {

    public JSONArray GetJSONfromUrl(String url) {
        return GetJSONfromUrl(new HttpGet(url));
    }

    /** With POST: the parameters go in the body, so that none shows in the URL. */
    public JSONArray GetJSONfromUrl(String url, List<NameValuePair> params) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
        return GetJSONfromUrl(post);
    }

    private JSONArray GetJSONfromUrl(HttpUriRequest request) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(request);
            return new JSONArray(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
        } catch (Exception ex) {
            Log.e("JSONParser", "Error:" + ex.getMessage());
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
