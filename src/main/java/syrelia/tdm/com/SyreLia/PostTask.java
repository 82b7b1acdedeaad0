/*
 * Subclasses pass their form to the constructor and override onPostExecute. execute(url...) tries
 * each URL in order on a background thread and stops at the first one that answers, so any later
 * URLs act as fallbacks. A failing request is printed and skipped.
 */
package syrelia.tdm.com.SyreLia;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts a form (name, value, name, value...) to the music API in the background, the way the
 * app's own tasks do; the answer is "" when every request fails.
 */
abstract class PostTask extends AsyncTask<String, Void, String> {
    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

    PostTask(String... form) {
        // The varargs are read in pairs: ("login", "true", "user", u) gives login=true and user=u.
        // An odd count makes form[i + 1] run past the end and throw.
        for (int i = 0; i < form.length; i += 2) {
            nameValuePairs.add(new BasicNameValuePair(form[i], form[i + 1]));
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        String response1 = "";
        for (String url : urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            try {
                // UTF-8 keeps non-ASCII values, such as Persian text, intact in the form.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                response1 = EntityUtils.toString(response.getEntity());
                // Any HTTP status counts as an answer; only an exception moves on to the next URL.
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response1;
    }
}
