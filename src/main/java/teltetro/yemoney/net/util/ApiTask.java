/*
 * Posts the given params, form-encoded, to a server address on a background thread and hands the
 * reply body back on the main thread. execute takes {url, method}, as AppUtils.buildRequest builds
 * it, and the optional button stays disabled from onPreExecute until onPostExecute, so it cannot
 * be pressed again while the request runs. All tasks share one session cookie: any reply that
 * carries Set-Cookie replaces it, and each later request sends it. A set callback gets every reply
 * with the task's tag; with no callback, only the tag "login" is acted on, by onLogin, and other
 * replies are dropped.
 */
package teltetro.yemoney.net.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Button;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import teltetro.yemoney.net.LoginActivity;
import teltetro.yemoney.net.Main2Activity;

/**
 * Sends the params, form-encoded, to {url, method} and returns the reply's body, or null when the
 * server can't be reached. The reply goes to callback under the task's tag; the login, which has
 * no callback, is handled here.
 */
public class ApiTask extends AsyncTask<String, Void, String> {
    /** The server's session cookie, opened by the login and sent with every later request. */
    private static String sessionCookie;

    public ApiCallback callback;
    private final Context context;
    private final Map<String, String> params;
    private final Button button;
    private final String tag;

    /**
     * context must be an Activity when the tag is "login", because onLogin finishes it; params is
     * read again there for the login name and password.
     */
    public ApiTask(Context context, Map<String, String> params, Object unused, Button button, String tag) {
        this.context = context;
        this.params = params;
        this.button = button;
        this.tag = tag;
    }

    @Override
    protected void onPreExecute() {
        if (button != null) {
            button.setEnabled(false);
        }
    }

    @Override
    protected String doInBackground(String... request) {
        try {
            StringBuilder body = new StringBuilder();
            // Joins the pairs as key=value separated by '&', each side URL-encoded in UTF-8, so
            // {clientlogin=ali, clientpass=1234} gives clientlogin=ali&clientpass=1234 in the
            // map's iteration order; an empty map sends an empty body.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(request[0]).openConnection();
            connection.setRequestMethod(request[1]);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Only the name=value part before the first ';' is kept, so "sid=ab; Path=/" is stored
            // as "sid=ab".
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                sessionCookie = cookie.split(";")[0];
            }
            try (Scanner reply = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter makes the whole stream a single token; an empty body yields "".
                return reply.useDelimiter("\\A").hasNext() ? reply.next() : "";
            }
        } catch (IOException e) {
            // Covers a refused connection and also error statuses, which HttpURLConnection raises
            // from getInputStream; the null then reaches the callback or onLogin.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String output) {
        if (button != null) {
            button.setEnabled(true);
        }
        if (callback != null) {
            callback.onResponse(output, tag);
        } else if (tag.equals("login")) {
            onLogin(output);
        }
    }

    /** Saves the client and opens the home screen, or shows the error on the login screen. */
    private void onLogin(String output) {
        String message;
        try {
            JSONObject obj = new JSONObject(output);
            message = obj.getString("error");
            // Success needs a non-empty "success" and an empty "error"; a missing key or a null
            // output throws and lands in the catch.
            if (!obj.getString("success").equals("") && message.equals("")) {
                AppUtils.savePreference(context, "client_id", obj.getString("client_id"));
                AppUtils.savePreference(context, "client_name", obj.getString("client_name"));
                // The typed login name and password are stored as well, so the fingerprint login
                // can refill them later.
                AppUtils.savePreference(context, "clientlogin", params.get("clientlogin"));
                AppUtils.savePreference(context, "clientpass", params.get("clientpass"));
                Intent intent = new Intent(context, Main2Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                ((Activity) context).finish();
                return;
            }
        } catch (Exception e) {
            message = "خطأ اثناء قراءة البيانات";
        }
        // Otherwise the server's own error text, which may be empty, is shown on the login screen.
        LoginActivity.showMessage(message);
    }
}
