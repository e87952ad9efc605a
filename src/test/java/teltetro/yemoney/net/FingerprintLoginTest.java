/*
 * Robolectric tests of the fingerprint login on LoginActivity, run against the test backend and a
 * shadowed sensor. setUp builds a device on which every check passes and the "isfinger" option is
 * on, and each test then takes conditions away to see what the screen reports. A successful scan
 * is simulated with the shadow's authenticationSucceeds, after which the main looper has to be
 * idled for the login reply to arrive.
 */
package teltetro.yemoney.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import teltetro.yemoney.net.stubs.BackendStandIn;
import teltetro.yemoney.net.util.AppUtils;
import teltetro.yemoney.net.util.FingerprintAuthenticator;

@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    /** A device with a sensor, an enrolled finger and a secure lock screen; the option chosen. */
    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        AppUtils.savePreference(app, "isfinger", "1");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private ShadowFingerprintManager sensor() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    private LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void recognizedFingerLogsInWithTheSavedPassword() {
        // A password login first stores clientlogin and clientpass; its own start of the home
        // screen is consumed so it is not mistaken for the one checked below.
        shadowOf(Host.logIn("ali", "1234")).getNextStartedActivity();
        // Clearing client_id keeps the new login screen from closing itself as it would for a
        // logged-in client.
        AppUtils.savePreference(app, "client_id", "");
        LoginActivity screen = loginScreen();
        assertEquals(View.VISIBLE, screen.fingerprintIcon.getVisibility());
        screen.fingerprintIcon.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        sensor().authenticationSucceeds();
        Host.idle();
        assertEquals(View.GONE, screen.loginEdit.getVisibility());
        // The field holds the saved password, and the login reply opened the home screen.
        assertEquals("1234", screen.passEdit.getText().toString());
        assertEquals(Main2Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Cancelling the fingerprint dialog brings both input fields back.
        dialog.findViewById(R.id.btncancel).performClick();
        assertEquals(View.VISIBLE, screen.loginEdit.getVisibility());
        assertEquals(View.VISIBLE, screen.passEdit.getVisibility());
    }

    @Test
    public void eachFailedCheckStopsWithItsToast() {
        // Each step makes one more check fail, so the toast names the earliest failing check; the
        // order shows that hardware is tested before permission, permission before enrolled
        // fingers, and those before the lock screen. Four toasts for four screens shows that each
        // screen stops at its first failure.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        assertEquals(View.GONE, loginScreen().fingerprintIcon.getVisibility());
        assertEquals("من فضلك، قم باتاحة قفل الشاشة الامن للجهاز من الاعدادات", ShadowToast.getTextOfLatestToast());

        sensor().setHasEnrolledFingerprints(false);
        loginScreen();
        assertEquals("لا يوجد اعدادات للبصمة في الجهاز! الرجاء تسجيل البصمة في الجهاز وضبط الاعدادات", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        loginScreen();
        assertEquals("من فضلك امنح التطبيق صلاحية استخدام البصمة", ShadowToast.getTextOfLatestToast());

        sensor().setIsHardwareDetected(false);
        loginScreen();
        assertEquals("الجهاز لا يدعم البصمة", ShadowToast.getTextOfLatestToast());
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void systemErrorAndHelpTextsAreToasted() {
        // Built directly on a login screen, without starting the sensor, so the callbacks can be
        // called by hand.
        FingerprintAuthenticator authenticator = new FingerprintAuthenticator(loginScreen());
        authenticator.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "محاولات كثيرة");
        assertEquals("محاولات كثيرة", ShadowToast.getTextOfLatestToast());
        authenticator.onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL, "بصمة غير مكتملة");
        assertEquals("بصمة غير مكتملة", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingStartsWithoutTheOption() {
        // With the option off no check runs at all: the icon is hidden and not even a toast
        // appears.
        AppUtils.savePreference(app, "isfinger", "");
        assertEquals(View.GONE, loginScreen().fingerprintIcon.getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }
}
