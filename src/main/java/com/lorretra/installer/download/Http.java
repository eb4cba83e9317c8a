/*
 * Builds the vendor endpoint URLs and performs blocking GET requests against them. The server base
 * is looked up through a system property on every call, so URLs are assembled fresh each time.
 * download runs one request on a background thread and reports to the caller's Handler: what 2
 * with the response text as obj, or an empty message with what 1.
 */
package com.lorretra.installer.download;

import android.os.Handler;
import android.os.Message;

import com.lorretra.installer.util.Property;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {

    private static final String server = "https://www.appvendor.example";
    private static final String pchUrl = "/windows/pd.php?";
    private static final String url = "/new_market/getsysapp.php?";

    /**
     * The vendor's server, the system property lorretra.server when it is set.
     */
    private static String getServer() {
        return Property.getprop("lorretra.server", server);
    }

    public static String getPchUrl() {
        return getServer() + pchUrl;
    }

    public static String getUrl() {
        return getServer() + url;
    }

    /**
     * The request never runs on the calling thread; the Handler's looper decides which thread
     * receives the result.
     */
    public static void download(final Handler handler, final String version) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = getRequest(getServer() + "/new_market/getgms.php?version=" + version);
                Message msg = handler.obtainMessage();
                // getRequest yields an empty string on exceptions and on status codes other than
                // 200, 301, 302 or 303, so a blank or whitespace-only body is reported as what 1.
                // A null here comes from a redirect that has no Location header.
                if (response != null && !response.trim().equals("")) {
                    msg.what = 2;
                    msg.obj = response;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Returns the response body with its lines joined without separators, the Location header for
     * 301, 302 or 303, or an empty string for any other status. Redirects are not followed, so the
     * caller gets the target URL instead of its content.
     */
    public static String getRequest(String strUrl) {
        String result = "";
        URL url = null;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Five seconds for connecting and five for each read, so a stalled server turns into
            // an empty result instead of hanging the thread.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            int responseCode = connection.getResponseCode();
            String tempLine = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // With no charset given, InputStreamReader decodes the body using the platform
                // default charset.
                reader = new BufferedReader(new InputStreamReader(connection
                        .getInputStream()));
                while ((tempLine = reader.readLine()) != null) {
                    result += tempLine;
                }
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                result = connection.getHeaderField("Location");
            }
        } catch (Exception e) {
            // on failure, return an empty result, not what was read so far
            result = "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // close failures are ignored
                }
            }
        }
        return result;
    }

}
