/*
 * Robolectric tests of LoginActivity against the test backend: the links and menu entries it
 * opens, the PDF guides, the site and the support message, the back key, the password login and
 * its refusals, and the skip for a saved client. setUp starts a fresh login screen for each test
 * after Host.start. Started screens are checked through the shadow's queue of started intents, and
 * each read removes one intent from it.
 */
package teltetro.yemoney.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import teltetro.yemoney.net.stubs.BackendStandIn;
import teltetro.yemoney.net.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private BackendStandIn backend;
    private LoginActivity screen;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String next() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Short class names are relative to the package, hence the leading dot; null means nothing
        // more was started.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void linksAndMenuOpenTheirScreens() {
        screen.findViewById(R.id.lblgotoregister).performClick();
        assertEquals(".registerActivity", next());
        screen.findViewById(R.id.gotoabout).performClick();
        assertEquals(".AbountActivity", next());
        screen.findViewById(R.id.txttermslogin).performClick();
        assertEquals(".AbountActivity", next());
        // Clicks by visible text, taking the first view whose text matches.
        Host.click(screen, "نسيت كلمة المرور");
        assertEquals(".ResetPassActivity", next());
        shadowOf(screen).clickMenuItem(R.id.nav_about);
        assertEquals(".AbountActivity", next());
        shadowOf(screen).clickMenuItem(R.id.nav_info);
        assertEquals(".InfoActivity", next());
        shadowOf(screen).clickMenuItem(R.id.nav_manage);
        assertEquals(".InfoBank", next());
        // No screen was started beyond the seven that were checked.
        assertNull(next());
    }

    @Test
    public void pdfIsCopiedAndViewedOrToastedWithoutAViewer() throws Exception {
        Host.click(screen, "معلومات الخدمة");
        File copy = new File(screen.getFilesDir(), "one.pdf");
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("src/main/assets/one.pdf")), Files.readAllBytes(copy.toPath())));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("file://" + copy, view.getDataString());

        // With activity checking on, an intent that no activity resolves fails to start, and that
        // failure produces the no-reader toast; the file is still copied first.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.click(screen, "دليل الاستخدام");
        assertTrue(new File(screen.getFilesDir(), "two.pdf").exists());
        assertEquals("لا يوجد تطبيق قارئ ملف Pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void siteAndMessageToSupport() {
        // The SMS body is built from these saved values, so they must be set before the click; the
        // message goes out through a chooser that wraps an smsto: SENDTO intent.
        AppUtils.savePreference(screen, "client_id", "1001");
        AppUtils.savePreference(screen, "client_name", "علي أحمد");
        Host.click(screen, "موقعنا");
        Intent site = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(AppUtils.siteUrl, site.getDataString());

        Host.click(screen, "مراسلة الإدارة");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + AppUtils.supportPhone, sms.getDataString());
        String text = sms.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("رقم حسابي: 1001") && text.contains("الاسم: علي أحمد"));
    }

    @Test
    public void backOpensTheFullVersionWhichCloses() {
        // Back finishes the login screen and opens MainActivity with only CLEAR_TOP; because that
        // screen finishes at once, the intent must carry isclose=okis.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        assertTrue(Host.open(MainActivity.class, intent).isFinishing());
    }

    @Test
    public void passwordLoginOpensTheHomeScreen() {
        LoginActivity login = Host.logIn("ali", "1234");
        assertTrue(login.isFinishing());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        // The home title joins client_name and client_id from the login reply as "name | id".
        assertEquals("علي أحمد | 1001", Host.open(Main2Activity.class, home).getTitle().toString());
        // The typed password is saved for the fingerprint login.
        assertEquals("1234", AppUtils.readPreference(login, "clientpass"));
    }

    @Test
    public void refusedLoginsShowWhy() {
        screen.loginEdit.setText("ali");
        screen.passEdit.setText("wrong");
        screen.findViewById(R.id.btnlogin).performClick();
        // The button stays disabled until the looper runs the reply, and is enabled again after
        // it.
        assertFalse(screen.findViewById(R.id.btnlogin).isEnabled());
        Host.idle();
        // The server's refusal text is shown and the screen stays open.
        assertEquals("كلمة المرور غير صحيحة", LoginActivity.messageView.getText().toString());
        assertTrue(screen.findViewById(R.id.btnlogin).isEnabled());
        assertFalse(screen.isFinishing());

        // Empty fields are refused with an alert, and the message line is left empty.
        Host.logIn("", "1234");
        assertEquals("من فضلك قم بكتابة اسم الدخول", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Host.logIn("ali", "");
        assertEquals("من فضلك قم بكتابة كلمة المرور", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", LoginActivity.messageView.getText().toString());

        // With the server gone the task returns null, and onLogin shows its read-error text.
        backend.stop();
        Host.logIn("ali", "1234");
        assertEquals("خطأ اثناء قراءة البيانات", LoginActivity.messageView.getText().toString());
    }

    @Test
    public void loggedInClientSkipsTheLoginScreen() {
        // Any non-empty saved client_id counts as logged in, so a new login screen closes itself.
        AppUtils.savePreference(screen, "client_id", "1001");
        assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }
}
