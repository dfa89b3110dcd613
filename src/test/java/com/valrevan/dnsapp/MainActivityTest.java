/*
 * drives MainActivity through Robolectric and checks what the user sees together with what the
 * activity writes to its preferences. Every test starts with launch or a built controller, acts
 * through the small helpers (taps by list position, clicks on menu items and dialog buttons) and
 * then idles the main looper before reading the result. The shared state is the preferences file:
 * some tests seed it before launching, and the rest read the keys that the activity stored. The
 * VPN tests start the service by hand from the intent the activity sent, since nothing else
 * creates it.
 */
package com.valrevan.dnsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valrevan.dnsapp.dns_changer_vpn.DNSChangerVpnService;
import com.valrevan.dnsapp.model.DnsItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

/**
 * Each test starts the app as Android does and plays only the host's part: the user's taps, the
 * answer on the VPN consent screen, creating the service that the activity started. Idling the
 * main looper plays every animation to its end, so a message is read before the next idle.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * the preferences file named after the package, the one whose keys (vpnActive, dnsJsonData,
     * theme_index, first_install, first_usage) the tests seed and check.
     */
    private final SharedPreferences prefs =
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    private MainActivity launch() {
        // setup() runs create, start, postCreate, resume and makes the activity visible; the idle
        // after it lets posted work such as ad loads and message animations settle before any
        // assert.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.dns_list_view);
    }

    private static DnsItem item(Activity activity, int position) {
        // the adapter returns the very DnsItem objects the activity holds, so isSelected shows the
        // model's state and not only what is drawn.
        return (DnsItem) list(activity).getAdapter().getItem(position);
    }

    private static void tap(Activity activity, int position) {
        // the view argument is null and the id 0, so the click handler under test is reached with
        // only the position.
        list(activity).performItemClick(null, position, 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** the text of the newest message shown at the top */
    private static String lastMessage(Activity activity) {
        // messages are added as children of top_section after its first child, so the last child
        // is the newest; with one message shown the section has two children.
        ViewGroup top = (ViewGroup) activity.findViewById(R.id.top_section);
        View message = top.getChildAt(top.getChildCount() - 1);
        return ((TextView) message.findViewById(R.id.message_text)).getText().toString();
    }

    private static MaterialDialog latestDialog() {
        // cast fails with ClassCastException if the newest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(DialogAction action) {
        // acts on the newest dialog only, so it must be called while the dialog to answer is still
        // the latest shown.
        latestDialog().getActionButton(action).performClick();
    }

    /** picks Google1 and Google2, answers the consent screen and starts the service */
    private void startVpn(MainActivity activity) {
        tap(activity, 0);
        tap(activity, 1);
        // the second pick asks for VPN consent; reading the started-for-result entry also takes it
        // off the queue.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // delivering RESULT_OK to onActivityResult is what makes the activity start the service.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent service = shadowOf(app).getNextStartedService();
        // the service is built from the same intent, and onCreate then onStartCommand establish
        // the interface and send the STARTED broadcast, which the idle below delivers to the
        // activity.
        Robolectric.buildService(DNSChangerVpnService.class, service).create().startCommand(0, 0);
        idle();
    }

    private void assertStopped(MainActivity activity) {
        assertEquals(app.getString(R.string.vpn_stopped), text(activity, R.id.topTitle));
        assertEquals(app.getString(R.string.your_device_dns), text(activity, R.id.currentDNSName));
        assertEquals("", text(activity, R.id.currentDNSValue));
        // the default true means a missing key fails: the activity must write vpnActive as false.
        assertFalse(prefs.getBoolean("vpnActive", true));
        // the default null means the stored DNS address must be present as an empty string, not
        // removed.
        assertEquals("", prefs.getString("vpnDNS1", null));
        assertFalse(item(activity, 0).isSelected() || item(activity, 1).isSelected());
    }

    @Test
    public void startShowsMainScreenAndGuidesOnce() {
        MainActivity activity = launch();
        assertEquals("DNS Changer", activity.getSupportActionBar().getTitle().toString());
        // sixteen built-in servers are listed, with Google1 first.
        assertEquals(16, list(activity).getAdapter().getCount());
        assertEquals("Google1", item(activity, 0).getName());
        assertEquals(app.getString(R.string.vpn_stopped), text(activity, R.id.topTitle));
        assertEquals(app.getString(R.string.your_device_dns), text(activity, R.id.currentDNSName));
        assertEquals(app.getString(R.string.guide_dialog_title),
                latestDialog().getTitleView().getText().toString());
        // first_install is written false on the first launch, which is why the relaunch below
        // shows no new dialog.
        assertFalse(prefs.getBoolean("first_install", true));

        // focus arrives twice but the guide message is added only once, leaving two children in
        // the top section.
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(true);
        ViewGroup top = (ViewGroup) activity.findViewById(R.id.top_section);
        assertEquals(2, top.getChildCount());
        assertEquals(app.getString(R.string.guide_text), lastMessage(activity));

        int dialogs = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pickingTwoServersStartsTheVpn() {
        MainActivity activity = launch();
        tap(activity, 0);
        assertTrue(item(activity, 0).isSelected());
        assertEquals(app.getString(R.string.select_dns_two), lastMessage(activity));
        // a second tap on the same row unpicks it, so startVpn begins with no server picked.
        tap(activity, 0);
        assertFalse(item(activity, 0).isSelected());

        startVpn(activity);
        assertEquals(app.getString(R.string.vpn_started), text(activity, R.id.topTitle));
        // the two names and the two addresses are each joined with " , ".
        assertEquals("Google1 , Google2", text(activity, R.id.currentDNSName));
        assertEquals("8.8.8.8 , 8.8.4.4", text(activity, R.id.currentDNSValue));
        assertTrue(prefs.getBoolean("vpnActive", false));
        // the running pair is stored so that a recreated activity can show it again.
        assertEquals("Google2", prefs.getString("vpnDNS2Name", null));
        assertEquals("8.8.4.4", prefs.getString("vpnDNS2", null));
    }

    @Test
    public void refusedConsentStartsNoService() {
        MainActivity activity = launch();
        tap(activity, 2);
        tap(activity, 3);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        // refusing consent leaves both picks in place.
        assertTrue(item(activity, 2).isSelected() && item(activity, 3).isSelected());
    }

    @Test
    public void consentGivenBeforeStartsTheServiceAtOnce() {
        // a null result from prepare means consent is already held, so the activity starts the
        // service with no consent screen.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = launch();
        tap(activity, 0);
        tap(activity, 1);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(DNSChangerVpnService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void resetButtonStopsTheVpn() {
        MainActivity activity = launch();
        startVpn(activity);
        activity.findViewById(R.id.resetDNS).performClick();
        // idle delivers the broadcasts that the stop sends before the state is checked.
        idle();
        assertStopped(activity);
    }

    @Test
    public void tapWhileActiveStopsTheVpn() {
        MainActivity activity = launch();
        startVpn(activity);
        // while the VPN runs, a tap on any row stops it instead of picking the row.
        tap(activity, 5);
        idle();
        assertStopped(activity);
        assertFalse(item(activity, 5).isSelected());
    }

    @Test
    public void recreatedActivityShowsTheRunningPair() {
        // a controller is kept so that the first activity can be destroyed before the second one
        // is launched.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        startVpn(first.setup().get());
        first.pause().stop().destroy();
        MainActivity activity = launch();
        Intent stopped = new Intent(app.getPackageName() + ".STOPPED_DNS_CHANGER");
        // exactly one receiver means the destroyed activity unregistered its own and only the new
        // one is listening.
        assertEquals(1, shadowOf(app).getReceiversForIntent(stopped).size());
        // the new activity shows the pair from the stored preferences, since the service is not
        // asked again.
        assertEquals(app.getString(R.string.vpn_started), text(activity, R.id.topTitle));
        assertEquals("Google1 , Google2", text(activity, R.id.currentDNSName));
        assertEquals("8.8.8.8 , 8.8.4.4", text(activity, R.id.currentDNSValue));
    }

    private void addDns(MainActivity activity, String name, String value) {
        // the add button is found as the second child of the reset button's parent, so a change to
        // that row's order breaks this helper.
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.resetDNS).getParent();
        buttons.getChildAt(1).performClick();
        View form = latestDialog().getCustomView();
        ((EditText) form.findViewById(R.id.dnsName)).setText(name);
        ((EditText) form.findViewById(R.id.dnsValue)).setText(value);
        press(DialogAction.POSITIVE);
    }

    @Test
    public void addingStoresTheEntryBeforeTheDefaults() throws Exception {
        MainActivity activity = launch();
        // an empty address keeps the dialog open and shows the first add error.
        addDns(activity, "Mine", "");
        assertTrue(latestDialog().isShowing());
        assertEquals(app.getString(R.string.d_add_error_1), lastMessage(activity));

        addDns(activity, "Home", "192.0.2.1");
        assertFalse(latestDialog().isShowing());
        addDns(activity, "Work", "192.0.2.2");
        assertEquals(app.getString(R.string.dns_added), lastMessage(activity));
        // entries are stored in the order added, Home first, while the list shows them above the
        // sixteen defaults: 16 + 2 = 18 rows, Home at 0, Work at 1, Google1 at 2.
        JSONArray stored = new JSONArray(prefs.getString("dnsJsonData", null));
        assertEquals(2, stored.length());
        assertEquals("Home", stored.getJSONObject(0).getString("name"));
        assertEquals(18, list(activity).getAdapter().getCount());
        assertEquals("Home", item(activity, 0).getName());
        assertEquals("192.0.2.2", item(activity, 1).getAddress());
        // a new entry starts unpicked.
        assertFalse(item(activity, 0).isSelected());
        assertEquals("Google1", item(activity, 2).getName());
    }

    private void longPress(MainActivity activity, int position) {
        ListView list = list(activity);
        // the long-click listener is called directly, with a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    @Test
    public void longPressDeletesOnlyUserEntries() throws Exception {
        // commit writes at once, so the launch below reads both entries: Home at 0, Work at 1,
        // Google1 at 2.
        prefs.edit().putString("dnsJsonData", "[{\"name\":\"Home\",\"value\":\"192.0.2.1\"},"
                + "{\"name\":\"Work\",\"value\":\"192.0.2.2\"}]").commit();
        MainActivity activity = launch();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // position 2 is a built-in server, so a long press there opens no dialog.
        longPress(activity, 2);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        longPress(activity, 0);
        // the negative answer keeps the list at 18 rows.
        press(DialogAction.NEGATIVE);
        assertEquals(18, list(activity).getAdapter().getCount());

        longPress(activity, 0);
        // the positive answer removes Home from the stored array and from the list, 18 - 1 = 17
        // rows, and Work moves up to position 0.
        press(DialogAction.POSITIVE);
        JSONArray stored = new JSONArray(prefs.getString("dnsJsonData", null));
        assertEquals(1, stored.length());
        assertEquals("Work", stored.getJSONObject(0).getString("name"));
        assertEquals("Work", item(activity, 0).getName());
        assertEquals(17, list(activity).getAdapter().getCount());
        assertEquals(app.getString(R.string.dns_deleted), lastMessage(activity));
    }

    private static int background(Activity activity) {
        // fails with ClassCastException unless the main layout's background is a solid
        // ColorDrawable.
        return ((ColorDrawable) activity.findViewById(R.id.mainLayout).getBackground()).getColor();
    }

    @Test
    public void themeActionCyclesAndIsRestored() {
        MainActivity activity = launch();
        int[] colors = {R.color.theme_color_0, R.color.theme_color_1, R.color.theme_color_2,
                R.color.theme_color_3};
        // one click moves theme_index from the first theme to 2.
        shadowOf(activity).clickMenuItem(R.id.action_change_theme);
        assertEquals(2, prefs.getInt("theme_index", 0));
        assertEquals(app.getString(R.string.theme_saved), lastMessage(activity));

        // a fresh activity reads index 2 and paints colors[1].
        activity = launch();
        assertEquals(ContextCompat.getColor(app, colors[1]), background(activity));
        // the index cycles 2 → 3 → 4 and then wraps to 1, each time painting colors[index - 1] at
        // once, without a relaunch.
        for (int theme : new int[] {3, 4, 1}) {
            shadowOf(activity).clickMenuItem(R.id.action_change_theme);
            assertEquals(theme, prefs.getInt("theme_index", 0));
            assertEquals(ContextCompat.getColor(app, colors[theme - 1]), background(activity));
        }
    }

    private Intent nextStarted(Activity activity) {
        // reading the next started activity also takes it off the queue, so each menu action below
        // is checked on its own intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent chosen(Intent chooser) {
        // the share and mail actions start a chooser, and the intent that was chosen travels in
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuActionsOpenTheirScreens() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_info);
        // the info action shows the same guide dialog as the first launch.
        assertEquals(app.getString(R.string.guide_dialog_title),
                latestDialog().getTitleView().getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_my_apps);
        assertEquals("market://developer?id=example-developer",
                nextStarted(activity).getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = chosen(nextStarted(activity));
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.valrevan.dnsapp",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_write_me);
        Intent mail = chosen(nextStarted(activity));
        assertEquals("developer@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // accepting the rating sets first_usage false, which stops later back presses from asking
        // again, and opens the app's store page.
        press(DialogAction.POSITIVE);
        assertFalse(prefs.getBoolean("first_usage", true));
        assertEquals("market://details?id=com.valrevan.dnsapp",
                nextStarted(activity).getDataString());

        // a menu key up opens the overflow as a popup window, which is visible after the idle.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_MENU));
        idle();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void withoutStoreOrMailAppTheFallbacksAnswer() {
        MainActivity activity = launch();
        // from here, starting an intent that nothing resolves throws, as on a device.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/developer?id=example-developer"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // only a browser answers the http store address, so the market link fails and the activity
        // falls back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        shadowOf(activity).clickMenuItem(R.id.action_my_apps);
        assertEquals(web.getData(), nextStarted(activity).getData());

        // no mail handler is registered, so the mail action ends in the error toast.
        shadowOf(activity).clickMenuItem(R.id.action_write_me);
        assertEquals(app.getString(R.string.no_mail_client_error),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksForARatingUntilRatedThenLeaves() {
        MainActivity activity = launch();
        // with fresh preferences first_usage is unset, so back shows the rating dialog instead of
        // leaving.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.rate_dialog_subtitle),
                latestDialog().getTitleView().getText().toString());
        assertFalse(activity.isFinishing());
        press(DialogAction.NEGATIVE);
        // the negative answer does not finish at once; the finish comes from a callback posted to
        // the main looper, seen only after the idle.
        assertFalse(activity.isFinishing());
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingShowsTheLoadedInterstitialThenFinishes() {
        // with first_usage false no rating is asked, and back shows the interstitial loaded while
        // launch idled.
        prefs.edit().putBoolean("first_usage", false).commit();
        MainActivity activity = launch();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // the activity finishes only once the posted ad-closed callback runs.
        idle();
        assertTrue(activity.isFinishing());
    }

    /** lets the clock run in short steps, so that each animation frame sees its time */
    private static void run(int millis) {
        // runs millis / 100 steps of 100 ms each; run(800) is 8 steps.
        for (int time = 0; time < millis; time += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void messageSlidesInAndIsRemovedAfterItsTimeout() {
        MainActivity activity = launch();
        ViewGroup top = (ViewGroup) activity.findViewById(R.id.top_section);
        // from here frames advance only with the clock
        ShadowChoreographer.setPaused(true);
        // the tap adds its prompt as child 1 of the top section.
        tap(activity, 0);
        View message = top.getChildAt(1).findViewById(R.id.message_layout);
        // after 800 ms the slide-in has ended: fully opaque and back at its resting position.
        run(800);
        assertEquals(1f, message.getAlpha(), 0.01f);
        assertEquals(0f, message.getTranslationY(), 0.01f);
        // 2600 ms after the tap the message is still shown.
        run(1800);
        assertEquals(2, top.getChildCount());
        // by 4100 ms it has been removed, so its timeout with the exit animation ends between 2600
        // and 4100 ms.
        run(1500);
        assertEquals(1, top.getChildCount());
    }
}
