/*
 * Runs the login screen: it checks the name and password fields, then posts them with the API key
 * to the android/login endpoint through ApiTask, and offers fingerprint sign-in when the stored
 * isfinger preference is 1. startFingerprintAuth checks hardware, permission, enrolled prints and
 * a secure lock screen in turn; then createKey generates an AES key under the alias testkey,
 * initCipher binds a cipher to it, and the cipher is handed to FingerprintAuthenticator. Other
 * handlers copy bundled PDFs out of the assets and open them, or start the register, reset, about,
 * info, main and support-message screens. The static messageView, set in onCreate, lets
 * showMessage write the result line without an activity instance.
 */
package teltetro.yemoney.net;

import teltetro.yemoney.net.util.ApiTask;
import teltetro.yemoney.net.util.AppUtils;
import teltetro.yemoney.net.util.FingerprintAuthenticator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class LoginActivity extends AppCompatActivity {
    /**
     * Static, so it holds the result label of the most recently created login screen; it stays
     * null until onCreate reaches its assignment.
     */
    public static TextView messageView;
    public TextView aboutLink;
    public EditText loginEdit;
    public EditText passEdit;
    public TextView registerLabel;
    public TextView termsView;

    public ImageView fingerprintIcon;
    private Button loginButton;
    private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private FingerprintManager fingerprintManager;
    /**
     * Wraps the cipher from initCipher so that fingerprint authentication is tied to the keystore
     * key.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private Cipher cipher;

    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, registerActivity.class);
            LoginActivity.this.startActivity(intent);
        }
    };
    /**
     * Passes a non-null type, so attemptLogin makes both input fields visible before reading them.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            attemptLogin("s");
        }
    };


    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read, so a
     * short last chunk is not padded; neither stream is closed here.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];

        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
    }
    /**
     * Throws a NullPointerException if called before onCreate has assigned messageView.
     */
    public static void showMessage(String message) {
        messageView.setText(message);
    }





    /**
     * Copies the asset to the files directory under the same name, overwriting any earlier copy. A
     * copy failure is toasted, and the viewer is not launched.
     */
    private void openPdf(String filename) {
        AssetManager assetManager = this.getAssets();
        File outFile = new File(getFilesDir(), filename);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            out = openFileOutput(outFile.getName(), Context.MODE_WORLD_READABLE);
            this.copyStream(in, out);
            in.close();
            out.flush();
            out.close();
        } catch(Exception e) {
            Toast.makeText(this, "تعذر نسخ الملف " + filename, Toast.LENGTH_SHORT).show();
            return;
        } finally {
            // Closes what a failed copy left open; closing twice does nothing.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
        // Reached only after a successful copy, because the catch block returns.
        Intent intent = new Intent (Intent.ACTION_VIEW);
        try {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // setFlags replaces the flags added on the previous line, but it sets the same
            // read-grant flag, so the result is the same.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The path is built the same way as outFile: files directory, slash, asset name.
            intent.setDataAndType(Uri.parse("file://" + getFilesDir() + "/" + filename), "application/pdf");
            this.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "لا يوجد تطبيق قارئ ملف Pdf", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    /**
     * Each call generates a new key under the alias testkey and replaces any earlier key with that
     * alias; a caught exception is rethrown wrapped in KeyStoreSetupException.
     */
    private void createKey() throws KeyStoreSetupException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);


            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            keyGenerator.init(new KeyGenParameterSpec.Builder("testkey", KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            throw new KeyStoreSetupException(exc);
        }
    }

    /** Shows the fingerprint dialog **/
    public void showFingerprintDialog() {
        // Only displays the prompt; listening for a finger is started separately by
        // startFingerprintAuth.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.finger_layout);

        Button button = dialog.findViewById(R.id.btncancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is the only way to close the dialog, because it cannot be cancelled by
                // the back key or an outside touch; closing it brings back both input fields.
                dialog.dismiss();
                passEdit.setVisibility(View.VISIBLE);
                loginEdit.setVisibility(View.VISIBLE);
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
        /**
         * Each failed check toasts a message and stops, so authentication starts only on an API
         * 23+ device with a sensor, the permission, an enrolled print and a secure lock screen.
         */
        public void startFingerprintAuth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
//            get a KeyguardManager
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
//            get a fingerpringManager
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
//            make sure that we have a recognizer
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                Toast.makeText(this, "الجهاز لا يدعم البصمة", Toast.LENGTH_SHORT).show();
            } else {
                //testing permissions
                if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "من فضلك امنح التطبيق صلاحية استخدام البصمة", Toast.LENGTH_SHORT).show();
                } else {
                    //check to see if at least one fingerprint is registered
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                        Toast.makeText(this, "لا يوجد اعدادات للبصمة في الجهاز! الرجاء تسجيل البصمة في الجهاز وضبط الاعدادات", Toast.LENGTH_SHORT).show();
                    } else {

// check to see if the Keyguard is locked

                        if (!keyguardManager.isKeyguardSecure()) {
                            Toast.makeText(this, "من فضلك، قم باتاحة قفل الشاشة الامن للجهاز من الاعدادات", Toast.LENGTH_SHORT).show();
                        } else {

// Finally,initializing the CipherObject to create a FingerprintManager.CryptoObject

                            try {
                                // A failed createKey is only printed; initCipher still runs, and
                                // if it fails the exception is discarded by the empty catch below.
                                createKey();
                            } catch (KeyStoreSetupException e) {
                                e.printStackTrace();
                            }
                            try {
                                if (initCipher()) {
                                    // Shows the fingerprint icon only when initCipher succeeded
                                    // and the stored preference is exactly "1".
                                    if (AppUtils.readPreference(LoginActivity.this, "isfinger").equals("1")) {
                                        fingerprintIcon.setVisibility(View.VISIBLE);
                                    }
// And create the CryptoObject instance

                                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
// Start listening for fingerprint authentication

                                    FingerprintAuthenticator helper = new FingerprintAuthenticator(this);
                                    helper.startAuthentication(fingerprintManager, cryptoObject);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * A null type hides both fields and any other value shows them; the text is then read either
     * way, so hidden fields that are empty still trigger the alerts.
     */
    public void attemptLogin(String type) {

        if (type==null){
            passEdit.setVisibility(View.GONE);
            loginEdit.setVisibility(View.GONE);
        }else {
            passEdit.setVisibility(View.VISIBLE);
            loginEdit.setVisibility(View.VISIBLE);
        }
        String login = loginEdit.getText().toString();
        String pass = passEdit.getText().toString();

        // Empty checks run in order: a missing login name is reported first, and the password
        // alert appears only once a name is present.
        if (login.equals("")) {
            AppUtils.showAlert(this,"", "من فضلك قم بكتابة اسم الدخول");
        } else if (pass.equals("")) {

             AppUtils.showAlert(this,"", "من فضلك قم بكتابة كلمة المرور");

        } else {


            // The request body carries three entries: clientlogin, clientpass and the shared API
            // key from AppUtils.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("clientlogin", login);
            map.put("clientpass", pass);

            map.put("key",
                    AppUtils.apiKey);

            String rest_url = "android/login";


            // Gets the login button and the "login" tag along with the fields, and builds a POST
            // request for the android/login path.
            ApiTask apiTask = new ApiTask(this, map, null,loginButton,"login");
            apiTask.execute(AppUtils.buildRequest(rest_url,"POST"));


        }
    }

    /**
     * Never returns false: it either returns true or throws. It needs keyStore set by
     * createKey; if that failed, keyStore is null and the resulting exception is swallowed
     * by the caller in startFingerprintAuth.
     */
    public boolean initCipher() {
        try {
            // The transformation string, AES/CBC/PKCS7Padding, must match the block mode and
            // padding fixed for the key in createKey, or init fails.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                 NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // Reloads the keystore so that the key most recently generated under testkey is the
            // one fetched.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("testkey", null);
            // Encrypt mode is chosen so no IV has to be supplied; the cipher generates its own.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            //return true if the cipher has been initialized successfully
            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Wraps the several checked exceptions from key generation so that createKey declares just one
     * type.
     */
    private class KeyStoreSetupException extends Exception {
        public KeyStoreSetupException(Exception exception) {
            super(exception);
        }
    }

    /**
     * Takes a View so that it can serve as a click handler; it opens the bundled one.pdf.
     */
    public void gotoinfo(View view){
        openPdf("one.pdf");

    }

    public void gotodalil(View view){
        openPdf("two.pdf");
    }


    public void gotoresetpass(View view){

        Intent intent=new Intent();
        intent.setClass( LoginActivity.this,ResetPassActivity.class);
        LoginActivity.this.startActivity(intent);

    }
    /**
     * Opens the site address held in AppUtils with whatever app handles ACTION_VIEW for it.
     */
    public void gotosite(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.siteUrl));
        startActivity(browserIntent);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this screen; MainActivity is then started with
        // CLEAR_TOP, so the activities above it in the stack are removed.
        super.onBackPressed();

        Intent intent=new Intent();
        intent.setClass( LoginActivity.this,MainActivity.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Passes the extra isclose with the value okis to MainActivity.
        intent.putExtra( "isclose","okis");
        LoginActivity.this.startActivity(intent);
        LoginActivity.this.finish();
    }
    public void onClickWhatsApp(View view) {

        // A missing id or name appears as the text "null" in the message.
        String client_id = AppUtils.getUserData(this).get("client_id");
        // Reads the stored user data a second time, this time for the name.
        String client_name = AppUtils.getUserData(this).get("client_name");

        String msginfo1 = "رقم حسابي: " + client_id;
        String msginfo2 = "الاسم: " + client_name;
        String msginfo = msginfo1 + "\n" + msginfo2;
        String msg = "مرحباً " + getResources().getString(R.string.app_name) + "\n" + msginfo;
        String smsNumber = AppUtils.supportPhone;
        Uri uri = Uri.parse("smsto:" + smsNumber);
        // ACTION_SENDTO with an smsto: URI lets the user pick a messaging app, and the chooser
        // below shows them all; the text goes in EXTRA_TEXT.
        Intent smsVIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsVIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(smsVIntent, "مراسلة الإدارة في "+getResources().getString(R.string.app_name)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());

        setTitle(R.string.app_name);

        aboutLink = (TextView) this.findViewById(R.id.gotoabout);

        loginEdit = (EditText) this.findViewById(R.id.clientlogin);
        passEdit = (EditText) this.findViewById(R.id.clientpass);

        fingerprintIcon = findViewById(R.id.imgprint);
        fingerprintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFingerprintDialog();
            }
        });
        // Fingerprint setup starts here, before loginButton and messageView are assigned further
        // down.
        if (AppUtils.readPreference(LoginActivity.this, "isfinger").equals("1")) {
            startFingerprintAuth();
        }


        aboutLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, AbountActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });

        //For checking if the user is already logged in
        if (AppUtils.isLoggedIn(this)) {
            // finish() does not stop this method: the listeners below are still attached before
            // the screen closes.
            finish();
        }


        //Adding the click events
        registerLabel = (TextView) findViewById(R.id.lblgotoregister);
        registerLabel.setOnClickListener(registerClickListener);

        // loginButton must be assigned before a login is attempted, because attemptLogin hands it
        // to ApiTask.
        loginButton = (Button) findViewById(R.id.btnlogin);
        messageView =  findViewById(R.id.lblresultlogin);
        loginButton.setOnClickListener(loginClickListener);

        termsView = (TextView) findViewById(R.id.txttermslogin);
        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, AbountActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });
    }


    @Override
    @SuppressLint("RestrictedApi")
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.login, menu);

        // Showing icons in the overflow menu needs MenuBuilder, a restricted support-library
        // class, hence the SuppressLint annotation.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {


        // Three separate switches each test one id, so the selected item is matched in whichever
        // switch names its id.
        switch (menuItem.getItemId()) {
            case R.id.nav_info: {


                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, InfoActivity.class);
                LoginActivity.this.startActivity(intent);

                break;
            }


        }

        switch (menuItem.getItemId()) {
            case R.id.nav_about: {


                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, AbountActivity.class);
                LoginActivity.this.startActivity(intent);

                break;
            }


        }

        switch (menuItem.getItemId()) {
            case R.id.nav_manage: {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, InfoBank.class);
                LoginActivity.this.startActivity(intent);

                break;
            }


        }


        // Returns true for every item, including ids that none of the switches match.
        return true;
    }


}
