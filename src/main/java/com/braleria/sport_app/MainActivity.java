/*
 * Shows a splash image for three seconds while checking connectivity. When online, it loads the
 * games page into the web view and starts a store version check. When offline, it shows a
 * no-network image and hides the web view.
 */
package com.braleria.sport_app;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class MainActivity extends AppCompatActivity {

    private ImageView splashScreen, noNetworkScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        splashScreen = findViewById(R.id.imageView);
        splashScreen.setImageResource(R.drawable.splash_image);
        // The check runs before the splash timer is posted, so the page is already loading behind
        // the splash image.
        isConnected();

        // hide the splash image after three seconds
        splashScreen.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashScreen.setVisibility(View.GONE);
            }
        }, 3000);
    }

    private Boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        WebView webView = findViewById(R.id.sportWebView);
        // All three checks must pass. A null active network means there is no connection, and the
        // else branch then swaps the web view for the no-network image.
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            webView.loadUrl("https://games.example/mobileGames.aspx");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setWebViewClient(new WebViewClient() {
            });
            // The update check is started only in the online branch, because it has to fetch the
            // store page.
            new UpdateApp(this);
            return true;

        } else {
            noNetworkScreen = findViewById(R.id.imageView1);
            noNetworkScreen.setImageResource(R.drawable.noNetworkImages);
            webView.setVisibility(View.GONE);
            return false;
        }
    }
}
