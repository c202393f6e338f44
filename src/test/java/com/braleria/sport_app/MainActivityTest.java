package com.braleria.sport_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GAMES = "https://games.example/mobileGames.aspx";

    @Test
    public void splashShowsAtStartAndHidesAfterThreeSeconds() {
        ImageView splash = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(R.drawable.splash_image, shadowOf(splash.getDrawable()).getCreatedFromResId());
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
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ImageView noNetwork = activity.findViewById(R.id.imageView1);
        assertEquals(R.drawable.noNetworkImages, shadowOf(noNetwork.getDrawable()).getCreatedFromResId());
        WebView webView = activity.findViewById(R.id.sportWebView);
        assertEquals(View.GONE, webView.getVisibility());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
