/*
 * Home dashboard that, once runtime permissions are granted and a user is logged in, binds its
 * views and sends two server requests: a report of balance and totals, and a list of ads. Both
 * requests run through ApiTask with this activity as the callback, so every reply comes back to
 * onResponse, which branches on the tag string given when the task was built ("getreportcuts",
 * "getads", "getrad" or "logout"). Because onResponse writes straight into the TextView fields,
 * initViews must run before any request is sent. Tile taps go through gotowindow by view tag, and
 * menu items open other activities.
 */
package teltetro.yemoney.net;

import teltetro.yemoney.net.util.AppUtils;
import teltetro.yemoney.net.util.ApiTask;
import teltetro.yemoney.net.util.ApiCallback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity implements ApiCallback {


    /**
     * All of these are assigned only in initViews and stay null until then; setupIcons, the link
     * listeners and onResponse all dereference them.
     */
    private TextView balance,sum,transfers,priceAllOps,priceSim,iconPhone,adsWidget,reportLink,logoutLink,sumToYou,
            anotherService,iconSim,iconTransfer,iconReceipt,iconManager,iconBulkPaid;

    /**
     * Loaded from the assets folder in initViews just before setupIcons runs, which reads it;
     * calling setupIcons first would apply a null typeface.
     */
    private Typeface iconFont;

    /**
     * Gives each tile icon the icon font, a glyph looked up by name through AppUtils.getIconText,
     * size 40 and 15 px of vertical padding. Needs initViews to have filled the fields and
     * iconFont beforehand.
     */
    private void setupIcons(){
        Typeface font = iconFont;

        iconManager.setTypeface(font);
        iconBulkPaid.setTypeface(font);
        iconSim.setTypeface(font);
        iconTransfer.setTypeface(font);
        anotherService.setTypeface(font);
        iconPhone.setTypeface(font);
        iconPhone.setText(AppUtils.getIconText(this,"fa_mobile"));
        anotherService.setText(AppUtils.getIconText(this,"fa_th_large"));
        iconTransfer.setText(AppUtils.getIconText(this,"fa_usd"));
        iconSim.setText(AppUtils.getIconText(this,"fa_save"));
        iconBulkPaid.setText(AppUtils.getIconText(this,"fa_suitcase"));
        iconManager.setText(AppUtils.getIconText(this,"fa_users"));

        iconManager.setTextSize(40);
        iconBulkPaid.setTextSize(40);
        iconSim.setTextSize(40);
        iconTransfer.setTextSize(40);
        anotherService.setTextSize(40);
        iconPhone.setTextSize(40);

        iconManager.setPadding(0,15,0,15);
        iconBulkPaid.setPadding(0,15,0,15);
        iconSim.setPadding(0,15,0,15);
        iconTransfer.setPadding(0,15,0,15);
        anotherService.setPadding(0,15,0,15);
        iconPhone.setPadding(0,15,0,15);


        iconReceipt.setTypeface(font);
        iconReceipt.setPadding(0,15,0,15);
        iconReceipt.setText(AppUtils.getIconText(this,"fa_signal"));

        reportLink.setTypeface(font);
        reportLink.setPadding(0,15,0,15);
        // The report and logout links join a glyph with an Arabic label in one text, so the icon
        // typeface covers the label as well.
        reportLink.setText(AppUtils.getIconText(this,"fa_file_text_o") + " تقرير ");

        logoutLink.setTypeface(font);
        logoutLink.setText(AppUtils.getIconText(this,"fa_sign_out")+" خروج ");

    }



    /**
     * Shows content in a cancelable dialog built from custom_popup_note. The Context is cast to
     * Activity to reach the layout inflater, so a non-Activity context throws ClassCastException.
     * Only the close button stores "adid"+adid as "seen"; closing the dialog with back or an
     * outside tap stores nothing, so that note pops up again on the next ads load.
     */
    public static void showNotePopup(final Context c,String content,final String adid) {
        final View v1;

        Activity act=(Activity)c;

        final AlertDialog.Builder builder = new AlertDialog.Builder(c);

        v1 = act.getLayoutInflater().inflate(R.layout.custom_popup_note, null);

        TextView txtnotepopup=(TextView) v1.findViewById(R.id.txtnotepopup);

        txtnotepopup.setText(content);

        builder.setCancelable(true);

        builder.setView(v1);

        // show() builds and displays the dialog in one step; the returned instance is kept final
        // so the close listener can dismiss it.
        final AlertDialog dialog = builder.show();


        Button btnclose = (Button) v1.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // remember that this note was already shown
                AppUtils.savePreference(c,"adid"+adid,"seen");

            }
        });



    }



    /**
     * Binds every view field, loads the icon font, styles the icons, then registers the report and
     * logout listeners. onCreate calls it before getReport and loadAds so the fields exist when
     * replies arrive.
     */
    private void initViews(){
        sumToYou=(TextView) findViewById(R.id.sumtoyou);
        logoutLink=(TextView) findViewById(R.id.txtlogout);

        reportLink=(TextView) findViewById(R.id.txtreport);
        adsWidget=(TextView) findViewById(R.id.adswidget);

        iconReceipt=(TextView) findViewById(R.id.iconrasid);

        priceAllOps=(TextView) findViewById(R.id.priceallops);
        priceSim=(TextView) findViewById(R.id.pricesim);
        transfers=(TextView) findViewById(R.id.transfers);
        sum=(TextView) findViewById(R.id.sum);
        balance=(TextView) findViewById(R.id.balance);


        iconPhone=(TextView) findViewById(R.id.iconphone);
        anotherService=(TextView) findViewById(R.id.anothersrvc);
        iconTransfer=(TextView) findViewById(R.id.icontransfer);
        iconSim=(TextView) findViewById(R.id.iconsim);
        iconBulkPaid=(TextView) findViewById(R.id.iconbulkpaid);
        iconManager=(TextView) findViewById(R.id.iconmngr);

        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        setupIcons();

        reportLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(Main2Activity.this,
                        ReportActivity.class);
                startActivity(i);
            }
        });

        logoutLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logout is handed to AppUtils; the "logout" branch in onResponse is where a reply
                // with that tag clears the stored session.
                AppUtils.logout(Main2Activity.this);

}
        });


    }

    /**
     * Checks five permissions and requests every one not yet granted in a single dialog with
     * request code 1. Returns false as soon as anything is missing, so the result reflects only
     * the state at call time; a grant from that request does not change what onCreate already
     * decided.
     */
    private boolean checkPermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int phPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        int internetPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET);
        int wifiPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_WIFI_STATE);
        int networkPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (internetPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        if (phPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (wifiPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (networkPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }

        return true;
    }

    /**
     * Posts isserver=1 to android/getAds. The reply comes back asynchronously to onResponse under
     * the tag "getads".
     */
    public void loadAds(final Context con) {
        HashMap<String, String> hashParams = new HashMap<String, String>();

        hashParams.put("isserver", "1");

        // The last constructor argument is the tag that onResponse later receives as whatoutput;
        // it must match the string checked there.
        ApiTask asyncTask = new ApiTask(this, hashParams, null, null, "getads");
        asyncTask.callback = this;
        asyncTask.execute(AppUtils.buildRequest("android/getAds", "POST"));
    }

    /**
     * Parses output as a JSON object. getString throws when "success" or "error" is absent, and
     * any exception ends in the generic read-error toast. The branches run only if success is
     * non-empty and error is empty: {"success":"1","error":""} proceeds, while
     * {"success":"","error":"x"} skips them and toasts "x".
     */
    @Override
    public void onResponse(String output, String whatoutput, String... params) {

        String errortxt="";


        try {

            JSONObject obj = new JSONObject(output);
            String success = obj.getString("success");
            errortxt = obj.getString("error");

            if(!(success.equals("")) && errortxt.equals("")){


                // org.json's get throws when a key is absent rather than returning null, so all
                // six keys read here must be present or the reply falls into the catch.
                if (whatoutput.equals("getreportcuts") && (obj.get("balance")!=null)) {

                    priceAllOps.setText( obj.get("priceallops").toString() + " | تحصيلات ");
                    priceSim.setText( obj.get("pricesim").toString() + " | شرائح ");
                    transfers.setText( obj.get("dailymustyou").toString() + " | تحويلات ");
                    sum.setText( obj.get("summust").toString() + " | الاجمالي ");
                    sumToYou.setText( obj.get("sumtoyou").toString() + " | التأمينات ");
                    // The newline puts the amount on its own line below the label.
                    balance.setText("الرصيد الحالي \n" + obj.get("balance").toString() + " ريال ");

                }


                // Joins every ad_text with "@ " for the scrolling widget, so ads "A" and "B" show
                // as "A@ B@ ". Only the last ad can pop up: a non-empty stored value under
                // "adid"+ad_id (showNotePopup stores "seen") sends control to AppUtils.afterAds,
                // otherwise the popup is shown.
                if (whatoutput.equals("getads")) {
                    final JSONArray adsArray = obj.getJSONArray("data");

                    String txt="";

                    for (int i = 0; i < adsArray.length(); i++) {
                        JSONObject ad = adsArray.getJSONObject(i);

                        String adText = ad.getString("ad_text");
                        txt+=adText+"@ ";

                        // only the last ad is shown as a popup, once
                        if(i==adsArray.length()-1){
                            String noteid=ad.get("ad_id").toString();

                            String seen=AppUtils.readPreference(this,"adid"+noteid);
                            if(!seen.equals("")){

                                AppUtils.afterAds(this);

                            }
                            else{
                                showNotePopup(this,adText,noteid);

                            }
                        }


                    }

                    // An empty ads array still calls afterAds, so that step runs whenever no popup
                    // is shown.
                    if(!(adsArray.length()>0)){
                        AppUtils.afterAds(this);
                    }

                    adsWidget.setText(txt);
                    // Selecting the view is what lets a TextView scroll as a marquee, if the
                    // layout enables marquee ellipsizing.
                    adsWidget.setSelected(true);


                }


                // Ad-hoc "getrad" replies are handed whole to AppUtils.handleRadResponse.
                if (whatoutput.equals("getrad")) {

                    AppUtils.handleRadResponse(this,obj);

                }


            }

            // This branch sits outside the success check, so any reply that parses with this tag
            // logs the user out, whatever success holds. An empty error still toasts a single
            // space.
            if (whatoutput.equals("logout")) {

                Toast.makeText(this,
                        errortxt + " ", Toast.LENGTH_LONG)
                        .show();
                // Told here once; the check after the try has nothing left to toast.
                errortxt = "";

                // Points the shared AppUtils.sharedPreferences at the "name_shared" file before
                // clearing it. The login screen is then brought forward and this activity
                // finishes.
                AppUtils.sharedPreferences = getSharedPreferences("name_shared",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = AppUtils.sharedPreferences
                        .edit();

                editor.clear();
                editor.apply();

                Intent i = new Intent();
                i.setClass(this,
                        LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                finish();

            }


        } catch (Exception ex) {
            // Overwrites any server error text, so a parse failure always shows this one message.
            errortxt = "خطأ اثناء قراءة البيانات";

        }
        // One exit toast covers both server errors and parse errors; an empty string means nothing
        // is shown.
        if (!errortxt.equals("")) {
            Toast.makeText(this, ""
                    + errortxt, Toast.LENGTH_SHORT).show();

        }

    }



    /**
     * Requests the report with no parameters under the tag "getreportcuts"; its reply fills the
     * six summary views in onResponse.
     */
    public void getReport(){

        HashMap<String, String> hashParams = new HashMap<String, String>();


        ApiTask asyncTask = new ApiTask(this, hashParams, null, null, "getreportcuts");

        asyncTask.callback = this;
        asyncTask.execute(AppUtils.buildRequest("android/getreportcuts", "POST"));


    }

    /**
     * Routes by the tapped view's tag; a view without a tag throws NullPointerException on
     * toString. A tag matching none of the branches does nothing.
     */
    public void gotowindow (View v) {

        String tag=v.getTag().toString();


        if(tag.equals("phone")){

            Intent i = new Intent();
            i.setClass(this, SadadActivity.class);
            startActivity(i);

        }

        else if(tag.equals("adsl")){

            Intent i = new Intent();
            i.setClass(this, AdslActivity.class);
            startActivity(i);

        }

        else if(tag.equals("transfer")){

            Intent i = new Intent();
            i.setClass(this, TransferActivity.class);
            startActivity(i);

        }

        else if(tag.equals("mngr")){

            Intent i = new Intent();
            i.setClass(this, ClientsActivity.class);
            startActivity(i);

        }

        else if(tag.equals("bulk")){

            Intent i = new Intent();

            // The operation is fixed by these extras rather than chosen by the user; servtype,
            // opprice and op_detail are sent as empty strings.
            i.putExtra("op_id", "156");
            i.putExtra("op_name", "تسديد الجملة");
            i.putExtra("op_fields","tel,anothersum");
            i.putExtra("servtype","");
            i.putExtra("opprice","");
            i.putExtra("op_detail","");
            i.setClass(this, OperationActivity.class);
            startActivity(i);

        }


        else if(tag.equals("sim")){

            Intent i = new Intent();

            // Passes a fixed comma-separated id list and a title for the opened screen.
            i.putExtra("ids", "119,210");
            i.putExtra("name", "الشرائح");
            i.setClass(this, ServiceActivity.class);
            startActivity(i);

        }


        else if(tag.equals("another")){

            Intent i = new Intent();

            i.setClass(this, MainActivity.class);
            startActivity(i);

        }


    }

    /**
     * Builds the screen only when permissions are granted, the intent does not carry isclose
     * "okis", and the user is logged in. Otherwise it finishes, or starts another activity,
     * without binding views or sending requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        // Set true by either early exit below; while it stays false the dashboard is built.
        boolean doublicateRun=false;

        // If any permission is missing, a request and an alert are shown, and the activity
        // finishes when the alert is closed. The user has to reopen the app after granting.
        boolean result = checkPermissions();

        if (result == false) {

            // Closing the alert finishes the activity, so the user has to reopen the app after
            // granting permissions.
            AppUtils.showAlert(this, "يجب اتاحة الصلاحيات للتطبيق!",
                    "من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!")
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });


        } else {
            boolean showlastpage=true;

            try {
                Bundle extras = getIntent().getExtras();
                if (extras != null && extras.containsKey("isclose")) {
                    // A non-String extra throws ClassCastException here; the catch below only
                    // prints it, leaving both flags as they were, so setup continues.
                    String isclose = (String) extras.get("isclose");
                    if (isclose.equals("okis")) {
                        finish();
                        showlastpage=false;
                        doublicateRun=true;
                    }


                }

                // When not logged in, the login screen opens but this activity is not finished; it
                // stays behind with an unbound layout.
                if (!AppUtils.isLoggedIn(this) && showlastpage) {

                    Intent i = new Intent();
                    i.setClass(this, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);

                    doublicateRun=true;


                }

            }
            catch (Exception expp) {
                expp.printStackTrace();
            }


            if(!doublicateRun){

                // The header reads the stored client name and id, shown as "name | id".
                String clientid = AppUtils.getUserData(this).get("client_id");

                String clientname=AppUtils.getUserData(this).get("client_name");

                AppUtils.setupHeader(this, clientname+" | "+clientid, "newhome");


                // Views must be bound before the two requests, since their replies write into
                // those fields.
                initViews();

                getReport();
                loadAds(this);

// An empty stored value means the welcome alert has not been shown yet; saving "yes" afterwards
// keeps it to the first visit.
String isfirstnewhome=AppUtils.readPreference(this,"isfirstnewhome");

if(isfirstnewhome.equals(""))
{

    AppUtils.showAlert(this, "مرحباً بك في النافذة الجديدة!",
            "للانتقال للنافذة السابقة انقر ايقونة النسخة الكاملة في هذه النافذة!");

    AppUtils.savePreference(this,"isfirstnewhome","yes");
}

            }


        }


    }



    /**
     * setOptionalIconsVisible is a restricted support-library call, hence the lint suppression; it
     * makes item icons show in the overflow menu.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_main_drawer, menu);

        // Only a MenuBuilder offers that call, so other Menu implementations keep their default
        // look.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        return true;
    }

    /**
     * Each switch tests the same id, and resource ids are distinct, so at most one case runs per
     * selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The method always returns true, so the superclass never sees the item.
        switch (item.getItemId()) {

            case R.id.nav_profile:
                Intent i = new Intent();
                i.setClass(this, EditProfile.class);
                startActivity(i);
                break;
        }


        switch (item.getItemId()) {

            case R.id.nav_ops:
                Intent i7 = new Intent();
                i7.setClass(this, OpsActivity.class);
                startActivity(i7);
                break;
        }


        switch (item.getItemId()) {

            case R.id.nav_report:
                Intent i72 = new Intent();
                i72.setClass(this, ReportActivity.class);
                startActivity(i72);
                break;
        }


        switch (item.getItemId()) {

            case R.id.nav_about:
                Intent i730 = new Intent();
                i730.setClass(this, AbountActivity.class);
                startActivity(i730);
                break;
        }


        switch (item.getItemId()) {

            case R.id.nav_notes:
                Intent i731 = new Intent();
                i731.setClass(this, NotesActivity.class);
                startActivity(i731);
                break;
        }


        switch (item.getItemId()) {

            case R.id.nav_update:

                Intent i732 = new Intent();
                i732.setClass(this, UpdateActivity.class);
                startActivity(i732);
                break;
        }


        switch (item.getItemId()) {

            case R.id.nav_place:

                Intent i848 = new Intent();
                i848.setClass(this, PlaceActivity.class);
                startActivity(i848);
                break;
        }


        switch (item.getItemId()) {

            case R.id.nav_manage:

                Intent i9 = new Intent();
                i9.setClass(this, InfoBank.class);
                startActivity(i9);
                break;
        }


        switch (item.getItemId()) {

            case R.id.nav_info:

                Intent i729 = new Intent();
                i729.setClass(this, InfoActivity.class);
                startActivity(i729);
                break;
        }



        switch (item.getItemId()) {

            case R.id.nav_my_prcnt:

                Intent i91 = new Intent();
                i91.setClass(this, MyPrcntsActivity.class);
                startActivity(i91);
                break;
        }


        switch (item.getItemId()) {

            case R.id.nav_verify:
                Intent i73 = new Intent();
                i73.setClass(this, NumberDevice.class);
                startActivity(i73);
                break;
        }

        switch (item.getItemId()) {

            case R.id.nav_web1:
                Intent i125 = new Intent();
                i125.setClass(this, WebActivity.class);
                startActivity(i125);
                break;
        }

        switch (item.getItemId()) {

            case R.id.nav_device:
                Intent i3 = new Intent();
                i3.setClass(this, ProductsActivity.class);
                startActivity(i3);
                break;
        }

        switch (item.getItemId()) {

            case R.id.nav_web:
                Intent i4 = new Intent();
                i4.setClass(this, WebAccessActivity.class);
                startActivity(i4);
                break;
        }



        switch (item.getItemId()) {

            case R.id.nav_daily:
                Intent i5 = new Intent();
                i5.setClass(this, DailyActivity.class);
                startActivity(i5);
                break;
        }


        switch (item.getItemId()) {

            // Unlike the other items, this one also finishes the dashboard after opening the
            // clients screen; the "mngr" tile opens the same screen and keeps the dashboard.
            case R.id.nav_clients:

                Intent i6 = new Intent();
                i6.setClass(this, ClientsActivity.class);
                startActivity(i6);
                finish();
                break;

        }


        switch (item.getItemId()) {

            case R.id.nav_share:

                Intent i8 = new Intent();
                i8.setClass(this, com.google.zxing.client.android.share.ShareActivity.class);
                startActivity(i8);
                break;

        }


        return true;

    }




    /**
     * Sends both requests again; their replies redraw the summary and the ad text and, if the last
     * ad is still unseen, show its popup again.
     */
    public void refreshMyData (View v) {

        getReport();
        loadAds(this);



    }



}
