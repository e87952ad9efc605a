package teltetro.yemoney.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teltetro.yemoney.net.stubs.BackendStandIn;

/**
 * Starts the app with Robolectric as its host, run only by the README's start command: launches
 * Main2Activity, follows the screens that it opens and prints the one on top. With -Dlogin and
 * -Dpass, types them into the login screen, presses btnlogin and prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = Host.start();
        Activity top = follow(Host.open(Main2Activity.class, new Intent(Intent.ACTION_MAIN)));
        String login = System.getProperty("login");
        if (login != null && top instanceof LoginActivity) {
            print(top);
            ((LoginActivity) top).loginEdit.setText(login);
            ((LoginActivity) top).passEdit.setText(System.getProperty("pass", ""));
            top.findViewById(R.id.btnlogin).performClick();
            top = follow(top);
        }
        print(top);
        backend.stop();
    }

    private static Activity follow(Activity screen) throws Exception {
        Host.idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            return screen;
        }
        return follow(Host.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getTitle());
        print(screen.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
