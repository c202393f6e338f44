/*
 * Checks whether the store lists a newer release and, if so, offers to open the listing. The
 * constructor fetches the listing page with Volley. On success, the version text is extracted from
 * the page and compared with the installed version name, and an upgrade dialog is shown when the
 * store's version is higher. Failures at each step are logged and lead to no dialog.
 */
package com.braleria.sport_app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateApp {
    public UpdateApp(Context mainActivity) {
        // The base URL comes from the store.url system property when it is set, otherwise from the
        // Play listing prefix, and the package name is appended in both cases.
        String urlStr = System.getProperty("store.url", "https://play.google.com/store/apps/details?id=") + "com.braleria.sport_app";
        try {
            StringRequest getRequest = new StringRequest(urlStr,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String webContent) {
                            String myAppVersion = getAppVersionName(mainActivity);
                            String googlePlayVersion = getGooglePlayVersion(webContent);
                            // No dialog appears when either version is empty, because isNeedUpdate
                            // then fails to parse it and returns false.
                            if (isNeedUpdate(myAppVersion, googlePlayVersion)) {
                                showUpdateDialog(mainActivity);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // The null check keeps an error that has no message away from Log.e.
                            if (volleyError.getMessage() != null) {
                                Log.e("getRequest()", volleyError.getMessage());
                            }
                        }
                    });

            // Each UpdateApp creates its own queue. The finished listener stops the queue once its
            // single request completes, whether it succeeded or failed.
            RequestQueue mQueue = Volley.newRequestQueue(mainActivity);
            mQueue.addRequestFinishedListener(request -> mQueue.stop());
            mQueue.add(getRequest);

        } catch (Exception e) {
            Log.i("googlePlayError", e.getMessage());
        }
    }

    private void goToGooglePlay(Context mainActivity) {
        final String appPackageName = "com.braleria.sport_app";
        // The market: scheme is tried first. When no activity handles it, the same listing is
        // opened through an https link instead.
        try {
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private AlertDialog showUpdateDialog(final Context mainActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.Upgrade_Available);
        builder.setMessage(R.string.Is_Upgrade);
        builder.setPositiveButton(R.string.UpgradeNow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToGooglePlay(mainActivity);
            }
        });
        builder.setNegativeButton(R.string.UpgradeLater, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.show();
    }

    // Extracts the version number from the Play Store page markup
    private String getGooglePlayVersion(String patternSearch) {
        String googlePlayVersion = "";
        // Captures digits, then any dots and digits, after the marker. For example,
        // "\"softwareVersion\"> 1.2.3" gives "1.2.3" after splitting on ">" and trimming.
        Pattern pattern = Pattern.compile("\"softwareVersion\"> [0-9]+[.0-9]*");
        Matcher matcher = pattern.matcher(patternSearch);
        try {
            // If nothing matches, group() throws IllegalStateException, which the catch below
            // turns into an empty version.
            matcher.find();
            googlePlayVersion = matcher.group();
            googlePlayVersion = googlePlayVersion.split(">")[1].trim();
            Log.i("googlePlayVersion", googlePlayVersion);
        } catch (Exception e) {
            Log.e("getGooglePlayVersion()", e.getMessage(), e);
            googlePlayVersion = "";
        }
        return googlePlayVersion;
    }

    // Versions are compared part by part as whole numbers, a missing part counting as 0
    private boolean isNeedUpdate(String appVer, String google) {
        boolean needUpdate = false;
        try {
            // Both strings are split on literal dots. A part that is not a whole number, including
            // the empty string produced from an empty version, makes parseInt throw, and the catch
            // then reports no update.
            String[] appVersion = appVer.split("\\.");
            String[] googlePlayVersion = google.split("\\.");
            // Only the store's parts are walked. App "1.2.1" against store "1.2" ends the loop
            // equal and returns false. App "1.2" against store "1.2.1" compares 0 with 1 and
            // returns true.
            for (int i = 0; i < googlePlayVersion.length; i++) {
                int app = i < appVersion.length ? Integer.parseInt(appVersion[i]) : 0;
                int store = Integer.parseInt(googlePlayVersion[i]);
                // The first differing part decides. App "1.3" against store "1.2.5" stops at 3
                // versus 2 and returns false.
                if (store != app) {
                    needUpdate = store > app;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("checkVersion()", e.getMessage(), e);
            needUpdate = false;
        }
        return needUpdate;
    }

    private String getAppVersionName(Context mainActivity) {
        String versionName = "";
        try {
            PackageInfo pi = mainActivity.getPackageManager()
                    .getPackageInfo(mainActivity.getPackageName(), 0);
            versionName = pi.versionName;

            // A null or empty version name comes back as "" without logging, which isNeedUpdate
            // treats as no update.
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("getAppVersionName()", e.getMessage(), e);
        }
        Log.v("AppVersionName", versionName);
        return versionName;
    }
}
