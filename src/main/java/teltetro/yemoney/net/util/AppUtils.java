package teltetro.yemoney.net.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Settings, the app's one preference store, server requests and small screen helpers. */
public class AppUtils {
    /** The app's server; the tests and the start point it at the backend stand-in. */
    public static String baseUrl = "http://localhost:8080/";
    /** The key that the login sends and the server checks. */
    public static String apiKey = "android-client-key";
    public static String siteUrl = "http://localhost:8080/";
    public static String supportPhone = "+967700000000";

    /** The store "name_shared", which the home screen's logout clears. */
    public static SharedPreferences sharedPreferences;

    private static SharedPreferences store(Context ctx) {
        sharedPreferences = ctx.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /** The saved string, "" when there is none. */
    public static String readPreference(Context ctx, String key) {
        return store(ctx).getString(key, "");
    }

    public static void savePreference(Context ctx, String key, String value) {
        store(ctx).edit().putString(key, value).apply();
    }

    /** client_id and client_name as the login saved them; null where none is saved. */
    public static Map<String, String> getUserData(Context ctx) {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : new String[]{"client_id", "client_name"}) {
            data.put(key, store(ctx).getString(key, null));
        }
        return data;
    }

    public static boolean isLoggedIn(Context ctx) {
        return !readPreference(ctx, "client_id").equals("");
    }

    /** {url, method}, as ApiTask.execute takes them. */
    public static String[] buildRequest(String restUrl, String method) {
        return new String[]{baseUrl + restUrl, method};
    }

    public static AlertDialog showAlert(Context ctx, String title, String message) {
        return new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("موافق", null)
                .show();
    }

    /** Shows the title in the action bar. The page names the screen and changes nothing. */
    public static void setupHeader(Activity activity, String title, String page) {
        activity.setTitle(title);
    }

    /** The string resource of that name: the fa_* icon glyphs. */
    public static String getIconText(Context ctx, String name) {
        return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
    }

    /** Ends the server's session; the reply comes to ctx's onResponse with the tag "logout". */
    public static void logout(Context ctx) {
        send(ctx, "android/logout", "logout");
    }

    /** Asks for the client's "rad" text; the reply comes to ctx's onResponse with the tag "getrad". */
    public static void afterAds(Context ctx) {
        send(ctx, "android/getrad", "getrad");
    }

    private static void send(Context ctx, String restUrl, String tag) {
        ApiTask task = new ApiTask(ctx, new HashMap<String, String>(), null, null, tag);
        task.callback = (ApiCallback) ctx;
        task.execute(buildRequest(restUrl, "POST"));
    }

    public static void handleRadResponse(Context ctx, JSONObject obj) {
        String rad = obj.optString("rad");
        if (!rad.equals("")) {
            showAlert(ctx, "", rad);
        }
    }
}
