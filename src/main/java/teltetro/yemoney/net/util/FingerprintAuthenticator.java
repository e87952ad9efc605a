/*
 * Turns the platform's fingerprint callbacks into LoginActivity actions: errors and hints are
 * toasted with the system's own text, and a match refills both input fields from the saved
 * preferences and runs the normal login path.
 */
package teltetro.yemoney.net.util;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import teltetro.yemoney.net.LoginActivity;

/**
 * Listens for a finger on the login screen. A recognized finger logs in with the login name and
 * password saved at the last password login.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {
    private final LoginActivity activity;

    public FingerprintAuthenticator(LoginActivity activity) {
        this.activity = activity;
    }

    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // A null handler lets the framework deliver the callbacks on the main thread, where the
        // toasts and field updates run.
        fingerprintManager.authenticate(cryptoObject, new CancellationSignal(), 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        Toast.makeText(activity, errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        Toast.makeText(activity, helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // These are the values the last successful password login stored; if none are stored, both
        // fields become empty.
        activity.loginEdit.setText(AppUtils.readPreference(activity, "clientlogin"));
        activity.passEdit.setText(AppUtils.readPreference(activity, "clientpass"));
        activity.attemptLogin(null);
    }
}
