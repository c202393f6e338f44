/*
 * Robolectric tests for MainActivity. They cover the splash image, loading the games page when
 * online, the no-network image when offline, and the upgrade dialog built from a store version
 * check. Upgrade tests start a StoreServer stub on a free loopback port and point the store.url
 * property at it. They then poll the main looper until a log tag shows that the version fetch has
 * been handled, and inspect the latest dialog and any started intent.
 */
package com.braleria.sport_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import stubs.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the WebView is expected to load when a network is available.
     */
    private static final String GAMES = "https://games.example/mobileGames.aspx";
    /**
     * The package id, which doubles as the id the stub store is queried with.
     */
    private static final String APP = "com.braleria.sport_app";
    /**
     * Set by launchAgainstStore or by a test, so click can read the intents this activity started.
     */
    private MainActivity activity;

    @After
    public void clearStoreUrl() {
        // Cleared after each test so a stub URL from one upgrade test does not carry into the
        // next.
        System.clearProperty("store.url");
    }

    /**
     * The entry is one ID=VERSION pair for the stub, or ID= for a page with no version.
     */
    private void launchAgainstStore(String entry) throws Exception {
        // Port "0" lets the system pick a free port, which is read back so the store URL can name
        // it.
        int port = StoreServer.start("0", entry).getAddress().getPort();
        // Ends in "id=" so only the package id has to be appended to form a details query.
        System.setProperty("store.url", "http://localhost:" + port + "/store/apps/details?id=");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Runs the main looper, where Volley delivers, until the tag is logged. */
    private static void idleUntilLogged(String tag) throws Exception {
        // Each pass sleeps so Volley's network thread can finish, then idles the main looper to
        // run delivery. The assertion fails on the 500th pass, after about ten seconds.
        for (int i = 0; ShadowLog.getLogsForTag(tag).isEmpty(); i++) {
            assertTrue("no " + tag + " log", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the latest dialog, or null if none was shown.
     */
    private AlertDialog upgradeDialog(String storeVersion) throws Exception {
        launchAgainstStore(APP + "=" + storeVersion);
        idleUntilLogged("googlePlayVersion");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the click handlers before checking which intent was started; the result is
        // null if none was.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void splashShowsAtStartAndHidesAfterThreeSeconds() {
        ImageView splash = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(R.drawable.splash_image, shadowOf(splash.getDrawable()).getCreatedFromResId());
        // Advances the paused main looper's clock by three seconds, so a delayed hide runs without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void onlineLoadsGamesPageInsideTheApp() {
        WebView webView = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.sportWebView);
        assertEquals(GAMES, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        assertNotNull(shadowOf(webView).getWebViewClient());
    }

    @Test
    public void offlineShowsNoNetworkImageAndHidesWebView() {
        // Clearing the active network before setup makes the activity start as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        activity = Robolectric.setupActivity(MainActivity.class);
        ImageView noNetwork = activity.findViewById(R.id.imageView1);
        assertEquals(R.drawable.noNetworkImages, shadowOf(noNetwork.getDrawable()).getCreatedFromResId());
        WebView webView = activity.findViewById(R.id.sportWebView);
        assertEquals(View.GONE, webView.getVisibility());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void newerStoreVersionOffersUpgradeThatLaterCloses() throws Exception {
        AlertDialog dialog = upgradeDialog("2.0");
        assertTrue(dialog.isShowing());
        assertEquals("Upgrade available", text(dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)));
        assertEquals(activity.getString(R.string.Is_Upgrade), text(dialog.findViewById(android.R.id.message)));
        assertEquals("Upgrade now", text(dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals("Later", text(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));

        assertNull(click(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void versionsCompareByWholeParts() throws Exception {
        // Comparing by whole parts, 1.9.2 is newer than 1.9.1 in the third part, and 1.10 is newer
        // because 10 is greater than 9, although "1.10" sorts before "1.9.1" as text.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(APP).versionName = "1.9.1";
        AlertDialog dialog = upgradeDialog("1.9.2");
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Without this, the second wait would return at once on the first fetch's log.
        ShadowLog.clear();
        assertTrue(upgradeDialog("1.10").isShowing());
    }

    @Test
    public void sameVersionNoVersionOrUnknownIdOffersNothing() throws Exception {
        // Three launches, one for each case in the test name, each waiting on the log its case
        // produces.
        launchAgainstStore(APP + "=1.0");
        idleUntilLogged("googlePlayVersion");
        launchAgainstStore(APP + "=");
        idleUntilLogged("getGooglePlayVersion()");
        launchAgainstStore("other.app=2.0");
        idleUntilLogged("Volley"); // the 404, logged before the error is delivered
        // Gives the 404 error time to reach the main looper before checking that no dialog
        // appeared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(GAMES, shadowOf((WebView) activity.findViewById(R.id.sportWebView)).getLastLoadedUrl());
    }

    @Test
    public void upgradeNowOpensStoreApp() throws Exception {
        Intent started = click(upgradeDialog("2.0"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=" + APP), started.getData());
    }

    @Test
    public void upgradeNowOpensStorePageWithoutStoreApp() throws Exception {
        AlertDialog dialog = upgradeDialog("2.0");
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP));
        // Only the https store page can be resolved, and checkActivities makes starting an
        // unresolvable intent fail, so the market intent cannot start and the page is expected
        // instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(page.getData(), click(dialog, DialogInterface.BUTTON_POSITIVE).getData());
    }
}
