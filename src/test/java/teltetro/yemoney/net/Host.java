package teltetro.yemoney.net;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.security.Security;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import teltetro.yemoney.net.stubs.BackendStandIn;
import teltetro.yemoney.net.stubs.KeyStoreStandIn;
import teltetro.yemoney.net.util.AppUtils;

/**
 * The host's part, for the tests and the start: the backend stand-in on a free loopback port with
 * the app pointed at it, the device's key store, and the permissions that the device's user grants.
 */
class Host {
    static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.USE_FINGERPRINT};

    static BackendStandIn start() throws Exception {
        BackendStandIn backend = new BackendStandIn("stubs/backend.json");
        AppUtils.baseUrl = backend.baseUrl();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreStandIn());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        return backend;
    }

    /** Types the name and the password into a new login screen and presses btnlogin. */
    static LoginActivity logIn(String login, String pass) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen.loginEdit.setText(login);
        screen.passEdit.setText(pass);
        screen.findViewById(R.id.btnlogin).performClick();
        idle();
        return screen;
    }

    /** Opens the screen that the app started last, as the system would. */
    static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view that shows this text, as a user would. */
    static void click(android.app.Activity screen, String text) {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
