/*
 * Shows a list of DNS resolvers and lets the user pick two of them for a VPN service that changes
 * DNS. The list holds user-saved entries, kept as a JSON array in shared preferences, followed by
 * a fixed built-in set. Two taps on list rows write the pair into static fields on
 * DNSChangerVpnService, ask the system for VPN consent and start the service. A broadcast receiver
 * then listens for the service's started and stopped actions and mirrors that state into the
 * header views and preferences. Preferences also hold the theme index and the first-install and
 * first-usage flags, and onCreate reads all of them before building the list. Dialogs for adding,
 * deleting and rating entries, a four-step color theme cycle, animated in-layout messages and
 * banner and interstitial ads make up the rest.
 */
package com.valrevan.dnsapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

import util.log.AppLog;

import com.valrevan.dnsapp.adapter.DnsAdapter;
import com.valrevan.dnsapp.model.DnsItem;
import com.valrevan.dnsapp.span.FontSpan;
import com.valrevan.dnsapp.dns_changer_vpn.DNSChangerVpnService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Keeps its UI state in instance fields that onCreate fills in a fixed order; stateReceiver is
 * registered at the end of onCreate and unregistered in onDestroy, so those two calls must stay
 * paired.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity {

    /**
     * Tag passed to the AppLog overloads that take one.
     */
    String logTag = MainActivity.class.getSimpleName();
    /**
     * Static so the receiver and showCurrentDns can write the header; onCreate reassigns both
     * views, so they point at the views of the newest instance.
     */
    static TextView currentDnsNameView;
    public static TextView currentDnsValueView;
    /**
     * Theme step from 1 to 4, set by applyThemeViews and advanced by the change-theme menu item;
     * being static it outlives an instance, but onCreate overwrites it when the stored index is 1
     * to 4.
     */
    public static int currentTheme = 1;
    /**
     * Mirrors the "first_usage" preference; onBackPressed rereads it because the rate dialog can
     * clear it during the session.
     */
    boolean firstUsage = true;
    boolean firstInstall = true;
    private Context appContext;
    /**
     * Shown after each VPN start or stop and on exit; its listener reads finishOnAdClosed to
     * choose between finishing and loading another ad.
     */
    private InterstitialAd interstitialAd;
    /**
     * True until the window first gains focus; both onWindowFocusChanged and showGuideOnce clear
     * it, so the guide message appears once per instance.
     */
    boolean firstEnter = true;
    /**
     * Null until onCreateOptionsMenu runs; onKeyUp checks it before opening the overflow item.
     */
    private Menu optionsMenu;
    private Animation inAnimation;

    /**
     * Rows in display order, saved entries first and built-ins after; buildDnsList replaces this
     * list, and click positions index into it directly.
     */
    ArrayList<DnsItem> dnsItems;
    /**
     * Holds zero to two picked rows; reaching two starts the VPN, and the next tap clears
     * everything.
     */
    ArrayList<DnsItem> selectedItems;
    private DnsAdapter dnsAdapter;
    private ListView dnsListView;
    /**
     * Stores the tapped row's offset from the first visible row rather than its adapter position;
     * nothing in this class reads it back.
     */
    int lastClickPosition;

    /**
     * onCreate finds these in the activity layout, but showMessage repoints them at its freshly
     * inflated copy on every call.
     */
    private LinearLayout messageLayout;
    private TextView messageText;
    private ImageView messageIcon;
    /**
     * Container that showMessage adds message views to and removes them from.
     */
    private FrameLayout topSection;
    private LinearLayout mainLayout;
    private TextView vpnStatusText;
    private Button resetButton;

    /**
     * Private preferences file named after the package; the setFirst* methods open the same file
     * when this is still null.
     */
    private SharedPreferences prefs;
    private Intent vpnIntent;
    private ActionBar actionBar;
    /**
     * User entries as objects with "name" and "value"; it stays null if the stored text never
     * parsed, and loadSavedDnsJson reloads it after each save.
     */
    private JSONArray savedDnsArray;

    /**
     * if vpn is working var is set to true, else set to false
     */
    public boolean vpnStarted;

    /**
     * theme index loaded from the sharedPrefs
     */
    int themeIndex = 1;

    /**
     * onCreate appends the package name, so the field ends up holding the store page link for this
     * app.
     */
    String appStoreUrl = "https://play.google.com/store/apps/details?id=";

    /**
     * Parallel to dnsAddresses and selectedDefaults by index; buildDnsList and showCurrentDns loop
     * to dnsAddresses.length, so all three must stay the same length (16 entries each here).
     */
    String[] dnsNames = {
            "Google1",
            "Google2",
            "Level31",
            "Comodo Secure DNS",
            "OpenDNS Home3",
            "DNS Advantage",
            "Norton ConnectSafe4",
            "GreenTeamDNS5",
            "SafeDNS6",
            "OpenNIC7",
            "Public-Root8",
            "SmartViper",
            "Dyn",
            "censurfridns.dk9",
            "Hurricane Electric10",
            "puntCAT11"
    };

    /**
     * showCurrentDns matches against these by exact string equality, so a value with extra spaces
     * counts as no match.
     */
    String[] dnsAddresses = {
            "8.8.8.8",
            "8.8.4.4",
            "209.244.0.3",
            "8.26.56.26",
            "208.67.222.222",
            "156.154.70.1",
            "199.85.126.10",
            "81.218.119.11",
            "195.46.39.39",
            "216.87.84.211",
            "199.5.157.131",
            "208.76.50.50",
            "216.146.35.35",
            "89.233.43.71",
            "74.82.42.42",
            "109.69.8.51"
    };

    /**
     * showCurrentDns shows its first entry when an address matches no built-in; when the list is
     * empty it shows an empty string instead.
     */
    ArrayList<String> deviceDnsList = new ArrayList<>();

    /**
     * when false the activity finishes after the interstitial ad is closed,
     * else a new ad is requested.
     */
    private boolean finishOnAdClosed = true;

    /**
     * stores the state of the service. is set to true when the vpn is running.
     */
    private boolean vpnActive = false;

    /**
     * first dns name shown in the main activity while the vpn runs
     */
    private String vpnDns1Name = "";

    /**
     * first dns address shown in the main activity while the vpn runs
     */
    private String vpnDns1Address = "";

    /**
     * second dns name shown in the main activity while the vpn runs
     */
    private String vpnDns2Name = "";

    /**
     * second dns address shown in the main activity while the vpn runs
     */
    private String vpnDns2Address = "";

    /**
     * selection state of each default dns
     */
    boolean[] selectedDefaults = {
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
    };

    /**
     * shows the interstitial ad if it is loaded.
     */
    private void showInterstitialIfLoaded() {
        // Only shows the ad when it has already loaded; otherwise nothing is shown and no load is
        // retried here.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * detect start , stop intent's using this receiver.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // Both branches mirror the service state into fields, the header views and preferences, so
        // a later onCreate can restore the header while the service keeps running.
        @Override
        public void onReceive(Context context, Intent intent) {

            AppLog.log("onReceive ..");

            String action = intent.getAction();
            if(action.equals(getPackageName() + ".STOPPED_DNS_CHANGER")){

                // Unless a back press or the rate dialog's exit path has set finishOnAdClosed
                // false, closing this ad requests a fresh one instead of finishing.
                showInterstitialIfLoaded();

                AppLog.log("stopped service ..");
                vpnStarted = false;
                vpnStatusText.setText(R.string.vpn_stopped);
                vpnActive = false;

                /** clear the stored vpn dns names and addresses */
                vpnDns1Name = "";
                vpnDns1Address = "";
                vpnDns2Name = "";
                vpnDns2Address = "";

                // With vpnActive now false, an empty address matches no built-in, so the header
                // falls back to the device-DNS label and the first deviceDnsList entry or an empty
                // string.
                showCurrentDns("");

                // Same keys that onCreate reads; apply writes asynchronously, which is enough
                // because nothing rereads them before the next launch.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("vpnActive", false);
                editor.putString("vpnDNS1Name", "");
                editor.putString("vpnDNS1", "");
                editor.putString("vpnDNS2Name", "");
                editor.putString("vpnDNS2", "");
                editor.apply();

            }else if(action.equals(getPackageName() + ".STARTED_DNS_CHANGER")){

                showInterstitialIfLoaded();

                AppLog.log("started service ..");
                // vpnStarted only tracks broadcasts, while vpnActive, set below, is also restored
                // from preferences and drives the click handler.
                vpnStarted = true;
                vpnStatusText.setText(R.string.vpn_started);

                /** show the vpn dns names and addresses */
                currentDnsNameView.setText(DNSChangerVpnService.dns1Name + " , " + DNSChangerVpnService.dns2Name);
                // These static values are the pair the click handler wrote before starting the
                // service, shown joined with " , ", e.g. "A , B".
                currentDnsValueView.setText(DNSChangerVpnService.dns1Address + " , " + DNSChangerVpnService.dns2Address);

                // Once set, the next list tap stops the service and clears the selection instead
                // of starting a new pair.
                vpnActive = true;

                /** save vpn dns names and addresses */
                vpnDns1Name = DNSChangerVpnService.dns1Name;
                vpnDns1Address = DNSChangerVpnService.dns1Address;
                vpnDns2Name = DNSChangerVpnService.dns2Name;
                vpnDns2Address = DNSChangerVpnService.dns2Address;

                // Persisted so that onCreate can show the active pair after the activity is
                // recreated.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("vpnActive", true);
                editor.putString("vpnDNS1Name", DNSChangerVpnService.dns1Name);
                editor.putString("vpnDNS1", DNSChangerVpnService.dns1Address);
                editor.putString("vpnDNS2Name", DNSChangerVpnService.dns2Name);
                editor.putString("vpnDNS2", DNSChangerVpnService.dns2Address);
                editor.apply();

            }
        }
    };

    /**
     * build dns list with the saved dns and the default dns list. in saved
     * dns array : {"name":..., "value":...}
     * @return dns arrayList<DnsItem>
     */
    private ArrayList<DnsItem> buildDnsList(){
        // Replaces the field itself, not just the return value; refreshDnsList relies on this to
        // keep click positions aligned with the new adapter.
        dnsItems = new ArrayList<>();

        // Null when the stored text failed to parse; only the built-ins are listed then.
        if(savedDnsArray != null) {
            // Saved entries go first, so row i maps to element i of the stored array, which
            // deleteDns relies on when it removes by row position.
            for (int i = 0; i < savedDnsArray.length(); i++) {
                try {
                    // An element that isn't an object or lacks a key throws JSONException, which
                    // is logged before the loop moves on.
                    JSONObject jsonObject = savedDnsArray.getJSONObject(i);
                    // User entries are built unselected and deletable, so a long press will
                    // offer them for deletion.
                    dnsItems.add(new DnsItem(jsonObject.get("name").toString(),
                            jsonObject.get("value").toString(),false,true));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Appends the built-ins after the saved entries, never deletable, with their selection
        // taken from selectedDefaults.
        for(int i=0; i < dnsAddresses.length; i++){
            dnsItems.add(new DnsItem(dnsNames[i],dnsAddresses[i],selectedDefaults[i],
                    false));
        }
        return dnsItems;
    }

    /**
     * loads adRequest on the interstitialAd.
     */
    private void loadAdRequest() {

        // A new request each time; onAdClosed calls this when the activity is not meant to finish.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * it registers a new broadcast receiver and detects start or stop intent's.
     */
    private void registerStateReceiver() {
        // Both actions carry the package name as a prefix and must match the action strings the
        // service broadcasts exactly.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".STARTED_DNS_CHANGER");
        filter.addAction(getPackageName() + ".STOPPED_DNS_CHANGER");
        // Registered once per onCreate; onDestroy unregisters it.
        registerReceiver(stateReceiver, filter);
    }

    /**
     * shows a dialog that contains edittext's and let user can insert
     * new dns item to the existing list.
     */
    private void showAddDnsDialog(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.d_add_title);
        builder.customView(R.layout.dialog_add_new_dns, true);
        builder.positiveText(R.string.d_add_btn_add);
        // With autoDismiss off, the buttons never close the dialog on their own, so an empty value
        // keeps it open and each callback dismisses it explicitly.
        builder.autoDismiss(false);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                AppLog.log("onClick ..");
                View view = dialog.getCustomView();
                EditText dnsName = (EditText)view.findViewById(R.id.dnsName);
                EditText dnsValue = (EditText)view.findViewById(R.id.dnsValue);

                if(dnsValue.getText() != null && !dnsValue.getText().toString().equals("")){
                    AppLog.log(logTag,"dns value is not null or empty! --> "
                            + dnsValue.getText());

                    /** generate json object using dns name and value */
                    JSONObject dnsObject = new JSONObject();
                    try {
                        // Stores the Editable objects themselves; they become strings when the
                        // array is serialized in saveDnsArray.
                        dnsObject.put("name",dnsName.getText());
                        dnsObject.put("value",dnsValue.getText());

                        AppLog.log(logTag,"dnsObject json data : " + dnsObject.toString());

                        dialog.cancel();//close dialog after get user inputs
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    // Null when no stored array has parsed yet, in which case a new one-element
                    // array is saved.
                    if(savedDnsArray != null){

                        // Appends in place to the array the list was built from, so the new entry
                        // shows up at the end of the saved rows.
                        savedDnsArray.put(dnsObject);//add dnsObject as json object to savedDnsArray

                        /** writes the array to the sharedPrefs and then refreshes
                         * the dns list */
                        saveDnsArray(savedDnsArray);

                    }else {
                        // Fallback when nothing parsed earlier; the saved data then holds only
                        // this entry.
                        JSONArray arrayDns = new JSONArray();
                        arrayDns.put(dnsObject);
                        saveDnsArray(arrayDns);
                    }

                    /** show message that notifies user the dns is added */
                    showMessage(true, R.string.dns_added, "", 2000);
                    // Closes the dialog explicitly, since autoDismiss is off.
                    dialog.dismiss();

                }else {
                    // The dialog stays open so the user can correct the value.
                    showMessage(false, R.string.d_add_error_1, "", 2000);
                }
            }
        });
        builder.negativeText(R.string.btn_cancel);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        // Bold and regular font assets used for the dialog title and content.
        builder.typeface("Lato-Bold.ttf", "Lato-Regular.ttf");
        MaterialDialog dialog = builder.build();

        // Window animation must be set on the built dialog before show for it to apply.
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_MaterialDialogs_Slow;

        dialog.show();
    }

    /**
     * this method will check the firstEnter value and prevents to
     * show the guide more than once.
     */
    private void showGuideOnce() {

        AppLog.log("showGuide .. first_enter > " + firstEnter);

        /** below code disables showing guide method on next tries */
        if(!firstEnter)
            return;

        // Clearing the flag before showing the message keeps repeated calls from stacking guide
        // messages.
        firstEnter = false;

        showMessage(true, R.string.guide_text, "", 2000);
    }

    /**
     * show a dialog that guide user to use this app.
     */
    private void showGuideDialog() {

        AppLog.log(logTag, "first install or update show guide dialog!");

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.iconRes(R.mipmap.ic_launcher);
        builder.title(getResources().getString(R.string.guide_dialog_title));
        builder.content(R.string.guide_dialog_content);
        // Not cancelable, so only the positive button closes it.
        builder.cancelable(false);
        builder.positiveText(getResources().getString(R.string.guide_dialog_positive_text));
        builder.typeface("Lato-Bold.ttf", "Lato-Regular.ttf");//apply custom font
        MaterialDialog dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_MaterialDialogs_Slow;

        dialog.show();

    }

    /**
     * sends the stop broadcast to the VpnService.
     */
    private void sendStopBroadcast(){
        // setAction replaces the action given to the constructor, so receivers see the package
        // name followed by ".STOP_DNS_CHANGER".
        Intent stopIntent = new Intent("STOPDNSCHANGER");
        stopIntent.setAction(getPackageName() + ".STOP_DNS_CHANGER");
        sendBroadcast(stopIntent);
    }

    /**
     * Reloads the saved array, rebuilds the rows and swaps in a new adapter, in that order, so the
     * list reflects what was just committed.
     */
    private void refreshDnsList(){
        loadSavedDnsJson();
        // Empties the old adapter before the ListView is pointed at its replacement.
        dnsAdapter.clear();
        // buildDnsList also replaces dnsItems, so the click handlers index the same list the new
        // adapter shows.
        dnsAdapter = new DnsAdapter(this, buildDnsList());
        dnsListView.setAdapter(dnsAdapter);
        dnsAdapter.notifyDataSetChanged();
    }

    /**
     * adds new dns item to the existing dns list.
     * @param view View
     */
    public void addDNS(View view) {
        // The public View parameter is the signature a layout onClick attribute needs.
        showAddDnsDialog();
    }

    /**
     * Sets correct font to textViews
     * @param base context
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets the Calligraphy library apply custom fonts to inflated
        // text views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    /**
     * Reached either from the VPN consent screen or directly from the click handler with RESULT_OK
     * when consent already exists; the request code is ignored and only RESULT_OK starts the
     * service.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        AppLog.log("onActivityResult ..");
        if (result == RESULT_OK) {

            String prefix = getPackageName();

            // Builds an explicit intent with four package-prefixed string extras; the chosen DNS
            // pair travels through the service's static fields instead.
            vpnIntent = new Intent(this, DNSChangerVpnService.class)
                    .putExtra(prefix+".ADDRESS","1")
                    .putExtra(prefix+".DNS","1")
                    .putExtra(prefix+".PORT","1")
                    .putExtra(prefix+".SECRET","1");

            startService(vpnIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Reread because tapping the rate button clears this flag while the activity stays open.
        firstUsage = prefs.getBoolean("first_usage", true);

        if(firstUsage){
            // Passing true makes the rate dialog's "not now" path leave the app.
            showRateDialog(true);
            return;
        }

        if (interstitialAd.isLoaded()) {
            // onAdClosed sees false and finishes, so the activity stays open until the ad is
            // closed.
            finishOnAdClosed = false;
            interstitialAd.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters: views are found before preferences are read, the theme is applied, the
     * header is set and the list is built, and the receiver is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        appContext = getApplicationContext();

        // Runs once per instance, so the package name is appended only once.
        appStoreUrl += getPackageName();

        // The translucent status bar flag exists from KitKat onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatusBar(true);
        }

        // Initial navigation bar color; applyThemeColors replaces it below with the stored theme's
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this,
                    R.color.theme_color_0));
        }

        getSupportActionBar().setElevation(0.0f);

        topSection = (FrameLayout)findViewById(R.id.top_section);
        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
        dnsListView = (ListView)findViewById(R.id.dns_list_view);
        messageLayout = (LinearLayout)findViewById(R.id.message_layout);
        messageIcon = (ImageView)findViewById(R.id.message_icon);
        messageText = (TextView)findViewById(R.id.message_text);
        vpnStatusText = (TextView)findViewById(R.id.topTitle);
        currentDnsNameView = (TextView)findViewById(R.id.currentDNSName);
        currentDnsValueView = (TextView)findViewById(R.id.currentDNSValue);
        resetButton = (Button)findViewById(R.id.resetDNS);

        // Opening preferences must come before the VPN, flag and theme reads below.
        prefs = getSharedPreferences(getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE);

        // The VPN pair is restored only when a start was recorded; otherwise the four fields keep
        // their empty defaults.
        vpnActive = prefs.getBoolean("vpnActive", false);

        if(vpnActive){
            vpnDns1Name = prefs.getString("vpnDNS1Name","");
            vpnDns1Address = prefs.getString("vpnDNS1","");
            vpnDns2Name = prefs.getString("vpnDNS2Name","");
            vpnDns2Address = prefs.getString("vpnDNS2","");
        }

        firstUsage = prefs.getBoolean("first_usage", true);
        firstInstall = prefs.getBoolean("first_install", true);

        // When the key is missing, an empty ArrayList's toString gives "[]", which parses to an
        // empty JSONArray, so the first launch still has a non-null savedDnsArray.
        String dnsJsonData = prefs.getString("dnsJsonData",
                new ArrayList<String>().toString());

        try {
            // Slashes are stripped from the stored text before it is parsed.
            if(dnsJsonData != null)
                savedDnsArray = new JSONArray(dnsJsonData.replaceAll("/",""));

            // If parsing throws, this log is skipped and savedDnsArray stays null.
            AppLog.log(logTag,"saved dns array : "
                    + savedDnsArray.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        themeIndex = prefs.getInt("theme_index", 1);

        // applyThemeViews uses mainLayout and resetButton, so it must run after findViewById. For
        // an index outside 1 to 4 it leaves the views unchanged, while applyThemeColors falls back
        // to the first theme's colors.
        applyThemeViews(themeIndex);
        applyThemeColors(themeIndex);

        String titleStr = getResources().getString(R.string.app_name);
        // Applies the bold font span to the whole action bar title.
        SpannableString s = new SpannableString(titleStr);
        s.setSpan(new FontSpan(MainActivity.this, "Lato-Bold.ttf"),
                0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar = getSupportActionBar();
        actionBar.setTitle(s);

        // first_install defaults to true, so the guide dialog appears on the first launch and the
        // flag is then stored as false.
        if(firstInstall){
            showGuideDialog();
            /**
             * it will prevent to show entire dialog again after the first
             * install or update (firstInstall is designed
             * for app updates & installs)
             */
            setFirstInstall(false);
        }

        inAnimation = AnimationUtils.loadAnimation(this, R.anim.in_bottom);

        /** show bottom ad here */
        final AdView mAdView = (AdView) findViewById(R.id.adView);
        // Attaches the slide-in animation; it only runs once the banner has loaded.
        mAdView.setAnimation(inAnimation);

        // This request is used both for the banner and for the first interstitial load.
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppLog.log("banner ad loaded!");
                // Slides the banner in only after it has content to show.
                mAdView.startAnimation(inAnimation);
            }
        });

        // Create the interstitial.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                // finishOnAdClosed is false only after a back press or the rate dialog's exit
                // path.
                if(!finishOnAdClosed){

                    MainActivity.this.finish();

                }else{
                    /** request for new ad! */
                    loadAdRequest();
                }

            }

            @Override
            public void onAdLoaded() {

                AppLog.log("onAdLoaded ..");

            }
        });

        // Must exist before the first click, because the click handler reads its size.
        selectedItems = new ArrayList<>();

        // Shows the restored VPN pair when vpnActive was loaded as true; otherwise the device-DNS
        // fallback appears.
        showCurrentDns("");

        dnsAdapter = new DnsAdapter(this, buildDnsList());
        dnsListView.setAdapter(dnsAdapter);

        // Collects two picks and starts the VPN. A tap made when two are already held, or while
        // the VPN is active, stops the service and clears the selection instead.
        dnsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Offset from the first visible row; e.g. position 10 with row 7 at the top gives
                // 3.
                int newPos = position - dnsListView.getFirstVisiblePosition();

                AppLog.log("new pos : " + newPos);

                try {
                    AppLog.log("position :" + position + "child count : "
                            + adapterView.getChildCount());

                    // On API levels below ICE_CREAM_SANDWICH, taps select nothing.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                        AppLog.log("selectedItems size : " + selectedItems.size());

                        // Checked before any toggle, so the tap that triggers a reset never
                        // selects a row.
                        if(selectedItems.size() >= 2 || vpnActive) {
                            resetSelections();
                            return;
                        }

                        // The adapter was built from this same list, so the adapter position
                        // indexes it directly.
                        DnsItem dnsItem = dnsItems.get(position);

                        if(dnsItem.isSelected()) {
                            dnsItem.setSelected(false);

                            // Matches by address rather than by object, removing only the first
                            // entry with that address.
                            for(int i=0; i < selectedItems.size(); i++){
                                if(dnsItem.getAddress().equals(selectedItems
                                        .get(i).getAddress())){
                                    selectedItems.remove(i);
                                    break;
                                }
                            }

                        }else {
                            dnsItem.setSelected(true);
                            selectedItems.add(dnsItem);
                        }

                        dnsAdapter.notifyDataSetChanged();

                        // The first pick becomes dns1, and the message asks for a second.
                        if(selectedItems.size() == 1) {

                            DNSChangerVpnService.dns1Address = dnsItems.get(position).getAddress();
                            DNSChangerVpnService.dns1Name = dnsItems.get(position).getName();

                            showMessage(true, R.string.select_dns_two, "", 2000);

                        }else if(selectedItems.size() == 2) {

                            // The second pick becomes dns2; the dns1 fields are left as set by the
                            // first pick.
                            DNSChangerVpnService.dns2Address = dnsItems.get(position).getAddress();
                            DNSChangerVpnService.dns2Name = dnsItems.get(position).getName();
                        }

                        // Size is exactly two here, since a tap made with two already held
                        // returned earlier.
                        if(selectedItems.size() >= 2) {

                            AppLog.log("start vpn service ..");

                            // prepare returns null when the user has already granted VPN consent,
                            // and a consent intent otherwise.
                            Intent intent = VpnService.prepare(MainActivity.this);

                            if (intent != null) {
                                // The consent screen's result arrives in onActivityResult with
                                // request code 0.
                                startActivityForResult(intent, 0);
                                overridePendingTransition(R.anim.slide_up_slow, 0);
                            } else {
                                // Calls the result handler directly, so the granted case and the
                                // consent case both start the service the same way.
                                onActivityResult(0, RESULT_OK, null);
                            }

                            dnsAdapter.notifyDataSetChanged();
                        }

                    }

                } catch (NullPointerException e) {
                    // A NullPointerException anywhere in the selection is logged; the tap then
                    // only updates lastClickPosition.
                    e.printStackTrace();
                }
                lastClickPosition = newPos;

            }
        });

        // Only user entries open the delete dialog; returning true consumes the press either way,
        // so no click follows it.
        dnsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                AppLog.log("delete dns from the list if it is by user!");

                if(dnsItems.get(position).isDeletable()) {

                    confirmDelete(position);

                }else {
                    AppLog.log("dns is  not by user!");
                }

                return true;
            }
        });

        registerStateReceiver();

    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    /**
     * sets or clears the translucent status bar flag of the window
     * @param on boolean value
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatusBar(boolean on) {
        Window w = getWindow();
        WindowManager.LayoutParams winParams = w.getAttributes();
        // Only this one bit is changed below; all other window flags are kept.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR sets the flag without touching other bits.
            winParams.flags |= bits;
        } else {
            // AND with the complement clears only this flag.
            winParams.flags &= ~bits;
        }
        // Window attributes take effect only once they are set back on the window.
        w.setAttributes(winParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept so that onKeyUp can trigger the overflow item.
        optionsMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Pressing the hardware menu key opens the action_more item once the menu has been
        // inflated.
        if(keyCode == KeyEvent.KEYCODE_MENU & optionsMenu != null){
            optionsMenu.performIdentifierAction(R.id.action_more, 0);
        }

        return super.onKeyUp(keyCode, event);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each change-theme tap moves the theme one step through 1, 2, 3, 4 and back to 1.
        switch (item.getItemId()){
            case R.id.action_change_theme:
                AppLog.log("change theme!");

                // Stepping from theme k sets what applyThemeViews and applyThemeColors set for k +
                // 1; e.g. from 1 it sets theme_color_1 and the plain selector, then stores index
                // 2.
                if(currentTheme == 1) {
                    //change activity view to the desired theme
                    mainLayout.setBackgroundColor(ContextCompat.getColor(appContext,
                            R.color.theme_color_1));

                    // setBackground needs API 16, so older devices use setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        resetButton.setBackgroundDrawable(getResources().
                                getDrawable(R.drawable.main_buttons_selector));
                    } else {
                        resetButton.setBackground(getResources().
                                getDrawable(R.drawable.main_buttons_selector));
                    }

                    applyThemeColors(2);

                    dnsAdapter.notifyDataSetChanged();

                    currentTheme = 2;

                    /** save it into sharedPrefs */
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("theme_index", 2);
                    // commit writes synchronously, and its result picks which message is shown.
                    if(editor.commit()){
                        showMessage(true, R.string.theme_saved, "", 2000);
                    }else {
                        showMessage(true, R.string.error_on_theme_saving, "", 2000);
                    }

                }else if(currentTheme == 2){

                    mainLayout.setBackgroundColor(ContextCompat.getColor(appContext,
                            R.color.theme_color_2));

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        resetButton.setBackgroundDrawable(getResources().
                                getDrawable(R.drawable.main_buttons_selector_theme_2));
                    } else {
                        resetButton.setBackground(getResources().
                                getDrawable(R.drawable.main_buttons_selector_theme_2));
                    }

                    applyThemeColors(3);

                    dnsAdapter.notifyDataSetChanged();

                    currentTheme = 3;

                    /** save it into sharedPrefs */
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("theme_index", 3);
                    if(editor.commit()){
                        showMessage(true, R.string.theme_saved, "", 2000);
                    }else {
                        showMessage(true, R.string.error_on_theme_saving, "", 2000);
                    }

                }else if(currentTheme == 3){

                    mainLayout.setBackgroundColor(ContextCompat.getColor(appContext,
                            R.color.theme_color_3));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        resetButton.setBackgroundDrawable(getResources().
                                getDrawable(R.drawable.main_buttons_selector_theme_3));
                    } else {
                        resetButton.setBackground(getResources().
                                getDrawable(R.drawable.main_buttons_selector_theme_3));
                    }

                    applyThemeColors(4);

                    dnsAdapter.notifyDataSetChanged();

                    currentTheme = 4;

                    /** save it into sharedPrefs */
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("theme_index", 4);
                    if(editor.commit()){
                        showMessage(true, R.string.theme_saved, "", 2000);
                    }else {
                        showMessage(true, R.string.error_on_theme_saving, "", 2000);
                    }

                }else if(currentTheme == 4){

                    // Wraps from 4 back to 1, restoring the first theme's colors.
                    mainLayout.setBackgroundColor(ContextCompat.getColor(appContext,
                            R.color.theme_color_0));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        resetButton.setBackgroundDrawable(getResources().
                                getDrawable(R.drawable.main_buttons_selector_0));
                    } else {
                        resetButton.setBackground(getResources().
                                getDrawable(R.drawable.main_buttons_selector_0));
                    }

                    applyThemeColors(1);

                    dnsAdapter.notifyDataSetChanged();

                    currentTheme = 1;

                    /** save it into sharedPrefs */
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("theme_index", 1);
                    if(editor.commit()){
                        showMessage(true, R.string.theme_saved, "", 2000);
                    }else {
                        showMessage(true, R.string.error_on_theme_saving, "", 2000);
                    }

                }

                return true;
            case R.id.action_info:

                showGuideDialog();

                return true;
            case R.id.action_my_apps:

                //  Direct user to the developer page
                Uri marketUri = Uri.parse("market://developer?id="
                        + getResources().getString(R.string.dev_name));

                // The market scheme opens the store app; when no activity handles it, the catch
                // opens the web page instead.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

                try {

                    startActivity(marketIntent);
                    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

                } catch (ActivityNotFoundException e) {

                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/developer?id="
                                    + getResources().getString(R.string.dev_name))));
                    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                }

                return true;
            case R.id.action_rate:

                showRateDialog(false);

                return true;
            case R.id.action_share:

                // Shares this app's store link as plain text through a chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id="
                                + getApplicationContext().getPackageName());

                startActivity(Intent.createChooser(sharingIntent, getResources()
                        .getString(R.string.share_label)));
                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

                return true;
            case R.id.action_write_me:

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle mail.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                        getString(R.string.developer_mail),
                });
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_initial_body));

                try {

                    startActivity(Intent.createChooser(intent,
                            getString(R.string.chooser_title)));

                } catch (ActivityNotFoundException ex) {

                    // Shown only when starting the chooser throws ActivityNotFoundException.
                    Toast.makeText(this, getString(R.string.no_mail_client_error),
                            Toast.LENGTH_SHORT).show();
                }

                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only the first focus gain shows the guide; later gains find firstEnter false.
        if (hasFocus & firstEnter) {
            showGuideOnce();
            firstEnter = false;
        }

    }

    /**
     * Same steps as resetSelections, but skipped below ICE_CREAM_SANDWICH, matching the click
     * handler's guard.
     */
    public void reset(View view) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            sendStopBroadcast();

            for (int i = 0; i < dnsItems.size(); i++) {
                dnsItems.get(i).setSelected(false);
            }
            dnsAdapter.notifyDataSetChanged();
            // Cleared after the rows are unselected, so the next tap starts a new pair.
            selectedItems.clear();
        }
    }

    /**
     * The default "0" is not a JSON array, so a missing key throws JSONException, which is caught
     * and leaves savedDnsArray at its previous value.
     */
    private void loadSavedDnsJson() {

        String dnsJsonData = prefs.getString("dnsJsonData","0").replaceAll("/","");

        try {
            if(dnsJsonData != null)
                savedDnsArray = new JSONArray(dnsJsonData);

            AppLog.log(logTag,"saved dns array : "
                    + savedDnsArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the service, unselects every row and empties selectedItems; the click handler calls it
     * on a third tap or while the VPN is active.
     */
    private void resetSelections() {
        sendStopBroadcast();
        for(int i=0; i<dnsItems.size(); i++) {
            dnsItems.get(i).setSelected(false);
        }
        dnsAdapter.notifyDataSetChanged();
        selectedItems.clear();
    }

    /**
     * Tries the store app first and falls back to the web store page when no app handles the
     * market link.
     */
    protected void rateApp() {
        Uri marketUri = Uri.parse("market://details?id="
                + getApplicationContext().getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getApplicationContext().getPackageName())));
        }
    }

    /**
     * Sets the action bar and navigation bar colors for theme i; the navigation bar uses
     * theme_color_(i-1), the same color applyThemeViews(i) gives mainLayout. Values outside 1 to 4
     * get the first theme's colors.
     */
    private void applyThemeColors(int i) {
        switch (i){
            case 1:

                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(Color.parseColor("#4b5f83")));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this,
                            R.color.theme_color_0));
                }

                break;
            case 2:

                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(Color.parseColor("#00a1a3")));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this,
                            R.color.theme_color_1));
                }

                break;
            case 3:

                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(Color.parseColor("#f58955")));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this,
                            R.color.theme_color_2));
                }

                break;
            case 4:

                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(Color.parseColor("#252a3a")));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this,
                            R.color.theme_color_3));
                }

                break;
            default:

                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(Color.parseColor("#4b5f83")));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this,
                            R.color.theme_color_0));
                }

                break;
        }
    }

    /**
     * Sets the layout background, the reset button drawable and currentTheme for theme i; with no
     * default branch, other values change nothing.
     */
    private void applyThemeViews(int i) {
        switch (i){
            case 1:

                mainLayout.setBackgroundColor(ContextCompat.getColor(appContext,
                        R.color.theme_color_0));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    resetButton.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.main_buttons_selector_0));
                } else {
                    resetButton.setBackground(getResources().
                            getDrawable(R.drawable.main_buttons_selector_0));
                }

                currentTheme = 1;

                break;
            case 2:

                mainLayout.setBackgroundColor(ContextCompat.getColor(appContext,
                        R.color.theme_color_1));

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    resetButton.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.main_buttons_selector));
                } else {
                    resetButton.setBackground(getResources().
                            getDrawable(R.drawable.main_buttons_selector));
                }

                currentTheme = 2;

                break;
            case 3:

                mainLayout.setBackgroundColor(ContextCompat.getColor(appContext,
                        R.color.theme_color_2));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    resetButton.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.main_buttons_selector_theme_2));
                } else {
                    resetButton.setBackground(getResources().
                            getDrawable(R.drawable.main_buttons_selector_theme_2));
                }

                currentTheme = 3;

                break;
            case 4:

                mainLayout.setBackgroundColor(ContextCompat.getColor(appContext,
                        R.color.theme_color_3));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    resetButton.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.main_buttons_selector_theme_3));
                } else {
                    resetButton.setBackground(getResources().
                            getDrawable(R.drawable.main_buttons_selector_theme_3));
                }

                currentTheme = 4;

                break;
        }
    }

    /**
     * Not cancelable and without autoDismiss, so only the two buttons close it, each dismissing
     * explicitly; position is captured for the delete callback.
     */
    protected void confirmDelete(final int position) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.d_dd_title);
        builder.content(R.string.d_dd_msg);
        builder.autoDismiss(false);
        builder.cancelable(false);
        builder.positiveText(R.string.d_dd_btn_ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {

                deleteDns(position);

                dialog.dismiss();
            }
        });

        builder.negativeText(R.string.d_dd_btn_cancel);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        builder.typeface("Lato-Bold.ttf", "Lato-Regular.ttf");
        MaterialDialog dialog = builder.build();

        dialog.getWindow().getAttributes().windowAnimations
                = R.style.Animations_MaterialDialogs_Slow;

        dialog.show();
    }

    protected void deleteDns(int position){

        // Reads the raw stored text without stripping slashes, unlike the other readers; the
        // default "0" fails to parse, and the catch then skips the deletion.
        String strPreviousResults = prefs.getString("dnsJsonData","0");

        try {
            if(strPreviousResults != null)
                savedDnsArray = new JSONArray(strPreviousResults);

            AppLog.log(logTag,"saved dns array : "
                    + savedDnsArray.toString());

            removeDnsAt(savedDnsArray, position);

            // removeDnsAt returns a new array; saveDnsArray commits it and refreshes the list,
            // which also reloads savedDnsArray from the saved text.
            saveDnsArray(removeDnsAt(savedDnsArray, position));

            // Reached only if no JSONException was thrown above.
            showMessage(true, R.string.dns_deleted, "", 2000);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the array without the element at position, by copying elements to JSON strings,
     * removing one by index and parsing the rest back.
     */
    private JSONArray removeDnsAt(JSONArray array, int position) {

        ArrayList<String> list = new ArrayList<String>();

        if(array != null)
            for(int i = 0; i < array.length(); i++) {

                try {
                    // Each element is turned into its JSON text so the list can drop one by index.
                    list.add(array.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        // remove(int) removes by index; a position out of range throws IndexOutOfBoundsException,
        // which is not a JSONException.
        list.remove(position);

        try {
            // Broad catch so an empty list, e.g. after deleting the only saved entry, only logs
            // instead of throwing.
            AppLog.log(logTag,"list first element : " + list.get(0));
        }catch (Exception e){
            e.printStackTrace();
        }

        JSONArray jsonArray = new JSONArray();

        for(int i=0; i<list.size() ; i++){
            try {

                // Reparses each string with slashes stripped; an element that fails to parse is
                // logged and left out of the result.
                JSONObject jo = new JSONObject(list.get(i).replaceAll("/",""));

                jsonArray.put(jo);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppLog.log(logTag,"json array from the list : " + jsonArray.toString());

        return jsonArray;
    }

    /**
     * prefs can still be null if this runs before onCreate assigns it; the fallback opens the same
     * package-named file.
     */
    protected void setFirstInstall(boolean value) {

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_install", value);
            editor.apply();

        } else {
            prefs = getSharedPreferences(getApplicationContext().getPackageName(),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_install", value);
            editor.apply();
        }
    }

    /**
     * Same fallback as setFirstInstall; clearing this flag stops onBackPressed from showing the
     * rate dialog.
     */
    protected void setFirstUsage(boolean value) {

        if(prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_usage", value);
            editor.apply();

        } else {

            prefs = getSharedPreferences(getApplicationContext().getPackageName(),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_usage", value);
            editor.apply();
        }
    }

    /**
     * shows an animated message containing an icon and a text
     * @param isSuccess boolean value
     * @param resId int value
     * @param extraText String value
     * @param timeout long value
     */
    private void showMessage(boolean isSuccess, int resId, String extraText, long timeout) {

        //initializing showMessage
        final View messageView = getLayoutInflater().inflate(R.layout.message_view, null);
        // Each call inflates its own view and repoints the fields at it, so overlapping messages
        // stack. With timeout 2000, the message slides in for 500 ms, holds for 2000 ms and slides
        // out for 500 ms, about 3 s in all.
        messageIcon = (ImageView) messageView.findViewById(R.id.message_icon);
        messageText = (TextView) messageView.findViewById(R.id.message_text);
        messageLayout = (LinearLayout) messageView.findViewById(R.id.message_layout);

        //setting icon
        messageIcon.setImageResource(isSuccess ? R.drawable.ic_check_grey_700_24dp
                : R.drawable.ic_clear_grey_700_24dp);

        //setting text and description of showMessage
        messageText.setText(getString(resId) + extraText);

        //adding showMessage in UI
        topSection.addView(messageView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        //creating entry animation of showMessage, then the exit animation after the timeout
        ViewAnimator.animate(messageLayout)
                .alpha(0, 1)
                .translationY(-200, 0)
                .interpolator(new DecelerateInterpolator())
                .duration(500)
                .thenAnimate(messageLayout)
                .translationY(0, -200)
                .duration(500)
                .alpha(1, 0)
                .interpolator(new DecelerateInterpolator())
                .startDelay(timeout)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        AppLog.log("animation stopped remove view ..");
                        // Removes the view after the exit animation, so finished messages don't
                        // pile up in topSection.
                        topSection.removeView(messageView);
                    }
                })
                .start();
    }

    /**
     * When exitApp is true, "not now" leaves the app, through the interstitial if it has loaded.
     */
    private void showRateDialog(final boolean exitApp) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.iconRes(R.mipmap.ic_launcher);
        builder.title(getResources().getString(R.string.rate_dialog_subtitle));
        builder.content(getString(R.string.rate_dialog_msg));
        // Dismissing by back or outside tap runs neither callback, so the activity stays open and
        // first_usage stays true.
        builder.cancelable(true);
        builder.positiveText(getResources().getString(R.string.rate_dialog_btn_ok));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {

                dialog.dismiss();
                // Clearing the flag first means the next back press exits instead of showing this
                // dialog again.
                setFirstUsage(false);
                rateApp();
            }
        });
        builder.negativeText(R.string.rate_dialog_btn_not_now);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {

                dialog.dismiss();

                if(exitApp) {

                    // Setting finishOnAdClosed to false makes closing the ad finish the activity;
                    // with no ad loaded, it finishes at once.
                    if(interstitialAd.isLoaded()) {
                        finishOnAdClosed = false;
                        interstitialAd.show();
                    }else {
                        finish();
                    }
                }

            }
        });
        builder.typeface("Lato-Bold.ttf", "Lato-Regular.ttf");
        MaterialDialog dialog = builder.build();

        dialog.getWindow().getAttributes().windowAnimations
                = R.style.Animations_MaterialDialogs_Slow;

        dialog.show();
    }

    /**
     * shows the name and address of the current dns. while the vpn is
     * active the stored vpn dns names and addresses are shown.
     * @param address String type
     */
    private void showCurrentDns(String address) {

        // Shows the address first; the loop below may replace it with a built-in's name or with
        // the device fallback.
        currentDnsValueView.setText(address);

        String value = address;
        int counter = 0;

        for(String s : dnsAddresses){
            if(value.equals(s)){
                AppLog.log(logTag,"dns matches!");
                currentDnsNameView.setText(dnsNames[counter]);
                return;
            }
            // Runs on the last built-in without a match, switching to the device-DNS label and the
            // first deviceDnsList entry or an empty string.
            if(counter == dnsAddresses.length-1){
                AppLog.log(logTag,"dns not match!");
                currentDnsNameView.setText(getResources().getString(R.string.your_device_dns));
                if(deviceDnsList.size() > 0){
                    value = deviceDnsList.get(0);
                }else value = "";

                currentDnsValueView.setText(value);
            }
            counter++;
        }

        // Reached only when no built-in matched; every call in this class passes an empty string,
        // so the stored VPN pair shows whenever vpnActive is true.
        if(vpnActive){

            vpnStatusText.setText(R.string.vpn_started);
            currentDnsNameView.setText(vpnDns1Name + " , " + vpnDns2Name);
            currentDnsValueView.setText(vpnDns1Address + " , " + vpnDns2Address);

        }
    }

    /**
     * commit writes synchronously, and the list is refreshed only when the write succeeds; on
     * failure the shown rows stay as they were.
     */
    protected void saveDnsArray(JSONArray jsonArray) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dnsJsonData",jsonArray.toString());

        if(editor.commit()){
            AppLog.log(logTag,"dnsArray has been saved!");
            refreshDnsList();
        }
    }

}
