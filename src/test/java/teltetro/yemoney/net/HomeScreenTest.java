/*
 * Robolectric tests of Main2Activity, the home screen, run against the test backend that Host
 * starts. They cover what happens on open (the permission check, the login check and the "isclose"
 * shortcut), then what the server's replies fill in, the logout, the error toasts, and which
 * screen each tile and menu item opens. Most tests get a logged-in home by passing it the intent
 * that a password login started, then idle the main looper so its requests complete before
 * asserting.
 */
package teltetro.yemoney.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import teltetro.yemoney.net.stubs.BackendStandIn;
import teltetro.yemoney.net.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The home screen of a client saved as logged in, with no session on the server. */
    private Main2Activity savedClientHome() {
        AppUtils.savePreference(RuntimeEnvironment.getApplication(), "client_id", "1001");
        Main2Activity home = Host.open(Main2Activity.class, null);
        // Idling lets the screen's requests return, so their replies or toasts are in place when
        // the helper returns.
        Host.idle();
        return home;
    }

    private String text(Main2Activity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static long welcomes() {
        // Counts every welcome alert ever shown, so the test can check it appears only once across
        // screens.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "مرحباً بك في النافذة الجديدة!".equals(shadowOf((AlertDialog) d).getTitle())).count();
    }

    @Test
    public void missingPermissionsAreRequestedAndTheScreenCloses() {
        // Only the denied permission should be requested, while Host keeps the others granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Main2Activity home = Host.open(Main2Activity.class, null);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("يجب اتاحة الصلاحيات للتطبيق!", shadowOf(alert).getTitle());
        assertTrue(alert.isShowing());
        assertFalse(home.isFinishing());
        // The screen stays open until the alert's positive button is pressed.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void clientNotLoggedInIsSentToLogin() {
        Main2Activity home = Host.open(Main2Activity.class, null);
        // Without a saved client_id the login screen is started, but the home stays open and its
        // balance stays empty.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", text(home, R.id.balance));
        assertFalse(home.isFinishing());
    }

    @Test
    public void iscloseOkisClosesAtOnce() {
        Main2Activity home = Host.open(Main2Activity.class, new Intent().putExtra("isclose", "okis"));
        // It finishes before anything else is started, not even the login screen.
        assertTrue(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void homeShowsReportAdsAndWelcomeOnce() {
        Main2Activity home = Host.open(Main2Activity.class, shadowOf(Host.logIn("ali", "1234")).getNextStartedActivity());
        Host.idle();
        // The values come from the server's replies; each ad is followed by "@ ", and the ad line
        // is selected because a marquee TextView only scrolls while selected.
        assertEquals("الرصيد الحالي \n15000 ريال ", text(home, R.id.balance));
        assertEquals("3200 | تحصيلات ", text(home, R.id.priceallops));
        assertEquals("4850 | الاجمالي ", text(home, R.id.sum));
        assertEquals("خدمة سداد الإنترنت متاحة الآن@ عروض الشرائح الجديدة@ ", text(home, R.id.adswidget));
        assertTrue(home.findViewById(R.id.adswidget).isSelected());

        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("عروض الشرائح الجديدة", ((TextView) popup.findViewById(R.id.txtnotepopup)).getText().toString());
        popup.findViewById(R.id.btnclose).performClick();
        assertEquals("seen", AppUtils.readPreference(home, "adid8"));
        int shown = ShadowDialog.getShownDialogs().size();

        ((TextView) home.findViewById(R.id.balance)).setText("");
        // Tapping the cleared balance fetches it again, and that reply adds exactly one alert,
        // telling of a 500 credit.
        home.findViewById(R.id.balance).performClick();
        Host.idle();
        assertEquals("الرصيد الحالي \n15000 ريال ", text(home, R.id.balance));
        assertEquals("تمت إضافة 500 ريال إلى رصيدك", alertMessage());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        assertEquals(1, welcomes());
        // A second home screen in the same run must not show the welcome again.
        Host.open(Main2Activity.class, null);
        Host.idle();
        assertEquals(1, welcomes());
    }

    @Test
    public void logoutClearsTheStoreAndOpensLogin() {
        Main2Activity home = Host.open(Main2Activity.class, shadowOf(Host.logIn("ali", "1234")).getNextStartedActivity());
        Host.idle();
        // AppUtils.logout sends with the tag "logout"; the toast, the cleared store
        // (isfirstnewhome is gone along with client_id) and the start of the login screen all
        // follow its reply.
        home.findViewById(R.id.txtlogout).performClick();
        Host.idle();
        assertEquals(" ", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isLoggedIn(home));
        assertEquals("", AppUtils.readPreference(home, "isfirstnewhome"));
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries only REORDER_TO_FRONT, and the home finishes behind it.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, login.getFlags());
        assertTrue(home.isFinishing());
    }

    @Test
    public void serverErrorsAndUnreadableRepliesAreToasted() {
        savedClientHome();
        // A saved client_id with no server session gets the session-expired toast; with the
        // backend stopped the request fails, ApiTask returns null, and the read-error toast
        // appears instead.
        assertTrue(ShadowToast.showedToast("انتهت الجلسة، من فضلك سجل الدخول مجدداً"));
        backend.stop();
        savedClientHome();
        assertEquals("خطأ اثناء قراءة البيانات", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tilesReportLinkAndMenuOpenTheirScreensOnce() {
        Main2Activity home = savedClientHome();
        Object[][] tiles = {{R.id.iconphone, SadadActivity.class}, {R.id.iconrasid, AdslActivity.class},
                {R.id.icontransfer, TransferActivity.class}, {R.id.iconmngr, ClientsActivity.class},
                {R.id.iconbulkpaid, OperationActivity.class}, {R.id.iconsim, ServiceActivity.class},
                {R.id.anothersrvc, MainActivity.class}, {R.id.txtreport, ReportActivity.class}};
        for (Object[] tile : tiles) {
            home.findViewById((Integer) tile[0]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) tile[1]).getName(), started.getComponent().getClassName());
            // Only two tiles pass extras: OperationActivity gets op_id and op_fields, and
            // ServiceActivity gets ids, all as plain strings.
            if (tile[1] == OperationActivity.class) {
                assertEquals("156", started.getStringExtra("op_id"));
                assertEquals("tel,anothersum", started.getStringExtra("op_fields"));
            } else if (tile[1] == ServiceActivity.class) {
                assertEquals("119,210", started.getStringExtra("ids"));
            }
        }
        // nav_share opens the ZXing share screen; every other item opens a screen of this app.
        Object[][] items = {{R.id.nav_profile, EditProfile.class}, {R.id.nav_ops, OpsActivity.class},
                {R.id.nav_report, ReportActivity.class}, {R.id.nav_about, AbountActivity.class},
                {R.id.nav_notes, NotesActivity.class}, {R.id.nav_update, UpdateActivity.class},
                {R.id.nav_place, PlaceActivity.class}, {R.id.nav_manage, InfoBank.class},
                {R.id.nav_info, InfoActivity.class}, {R.id.nav_my_prcnt, MyPrcntsActivity.class},
                {R.id.nav_verify, NumberDevice.class}, {R.id.nav_web1, WebActivity.class},
                {R.id.nav_device, ProductsActivity.class}, {R.id.nav_web, WebAccessActivity.class},
                {R.id.nav_daily, DailyActivity.class}, {R.id.nav_share, com.google.zxing.client.android.share.ShareActivity.class},
                {R.id.nav_clients, ClientsActivity.class}};
        for (Object[] item : items) {
            assertFalse(home.isFinishing());
            shadowOf(home).clickMenuItem((Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            // A second read that returns null proves each item starts just one screen.
            assertNull(shadowOf(home).getNextStartedActivity());
        }
        // The home stays open through every item but the last; nav_clients also finishes it, as
        // the check before each click shows.
        assertTrue(home.isFinishing());
    }
}
