/*
 * Extends the loader activity to show a splash image with a spinner at launch, keep launch and
 * crash hints in shared preferences, and report events. onCreate counts launches under
 * version-specific keys, turns on the extra HTTP report only for the first ten launches of a
 * version, and sends a launch event. It flags a possible crash when the last session never
 * recorded going to the background. It then shows the splash once and starts an advertising-ID
 * lookup on a background thread. Other code later calls stopMyLogo to remove the splash, calls the
 * background and foreground methods to update the end flag, and reads the ID, crash flag and
 * tracking-limit flag through the getters.
 */
package com.android.mainactivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.misavik.fruitsplash.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class MainActivity extends LoaderActivity {

	/**
	 * This static field hides the inherited one of the same name. It is set in onCreate, cleared
	 * in onDestroy, and passed as the context for the advertising-ID lookup.
	 */
	private static MainActivity m_Activity;
    /**
     * Both flags are static, so they outlast a recreated activity while the process lives.
     * hasShownSplash stops the splash from being added twice, and onDestroy resets both flags.
     */
    private static boolean hasShownSplash = false;
    private static boolean splashScreenHidden = false;
	
	private ImageView m_ImgView;
	private RelativeLayout m_rLayout;
    private ProgressBar m_Spinner;
    private String advertisingID = null;
    private boolean getAdvertisingIdDone = false;

    /**
     * Set to 1 by onCreate when the previous session left no end record without an intervening
     * reboot, and read through hadPossibleCrash.
     */
    private int possibleCrash = 0;
    /**
     * Starts at 1 and stays 1 if the lookup fails or returns null info.
     */
    private int isLimitAdTrackingEnabled = 1;

	/**
	 * Runs on the UI thread and stacks two overlays on the existing content: the splash image,
	 * then a full-screen RelativeLayout whose spinner sits at the bottom centre.
	 */
	private final Runnable m_UiThreadStartLogo = new Runnable(){
        public void run(){

            m_ImgView = new ImageView(LoaderActivity.m_Activity);
            m_ImgView.setBackgroundResource(R.drawable.splash);
            m_ImgView.setVisibility(View.VISIBLE);

            LoaderActivity.m_Activity.addContentView(m_ImgView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

            m_Spinner = new ProgressBar(MainActivity.this);
            RelativeLayout.LayoutParams  progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            m_Spinner.setLayoutParams(progressBarParams);

            m_rLayout = new RelativeLayout(MainActivity.this);

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            // On a 1080x1920 screen this gives 270 pixels of side padding and 1920/50 = 38 pixels
            // at the bottom, since integer division drops the .4.
            int sidePadding = width/4;
            int bottomPadding = height/50;

            m_rLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);

            m_rLayout.addView(m_Spinner);

            LoaderActivity.m_Activity.addContentView(m_rLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }
    };
	
    /**
     * Both overlays were added with addContentView on the same activity, so the spinner layout is
     * removed from the image's parent. If the splash was never created, this does nothing.
     */
    private final Runnable m_UiThreadStopLogo = new Runnable(){
        public void run(){
            if(m_ImgView != null){
                ViewGroup v = (ViewGroup) m_ImgView.getParent();
                v.removeView(m_ImgView);
                v.removeView(m_rLayout);
                splashScreenHidden = true;
            }
        }
    };

    public Tracker getTrackerInstance() {
        return GoogleAnalytics.getInstance(this).getTracker("UA-00000000-0");
    }

    public String launchReportingTimesKey() {
        return sharedPreferencesKey("launchReportingTimes");
    }

    public String gameEndKey() {
        return sharedPreferencesKey("gameEndKey");
    }

    public String elapsedRuntimeKey() {
        return sharedPreferencesKey("systemElapsedRuntime");
    }

    /**
     * Appends the installed version name, so counters and flags start fresh after an update; for
     * example "gameEndKey" with version "1.2" becomes "gameEndKey1.2". If the package lookup
     * throws, the bare key is used.
     */
    public String sharedPreferencesKey(String key) {
        String returnKey = null;
        try {
            String versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            returnKey = key + versionName;
        } catch(Exception e) {
            returnKey = key;
            Log.e("marmalade", "[***PLog***][S8] exception: " + e.getMessage());
            Log.e("marmalade", "[***PLog***][S8] exception: " + e.toString());
        }
        return returnKey;
    }

    /**
     * Set in onCreate from the launch counter and read by every trackKey call.
     */
    private boolean shouldTrackKey = false;

    /**
     * Every call sends an analytics event that uses the key as category, action and label. While
     * shouldTrackKey is true, it also sends a GET request from a new thread. extraParams is
     * appended to the URL exactly as given, with no separator or encoding.
     */
    public void trackKey(String key, String extraParams) {
        try {
            Tracker tracker = getTrackerInstance();
            tracker.send(MapBuilder.createEvent(key, key, key, null).build());

            if (shouldTrackKey) {
                Thread thread_all = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String versionName = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                            String androidVersion = Build.VERSION.RELEASE;
                            String manufacturer = Build.MANUFACTURER + " " + Build.MODEL;
                            // Each character other than a letter, digit or slash becomes a hyphen,
                            // so "Foo Bar_1" turns into "Foo-Bar-1".
                            manufacturer = manufacturer.replaceAll("[^a-zA-Z0-9/]", "-");
                            TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            String deviceId = tel.getDeviceId();
                            String androidId = Settings.Secure.getString(getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                            // When the device ID is null, the Android ID is used instead. Either
                            // way only the MD5 of the ID plus a fixed suffix goes into the URL.
                            if (deviceId == null)
                                deviceId = androidId;
                            String uuid = md5(deviceId + "SALT_PLACEHOLDER");

                            String thedomain = "http://tracker.example";
                            String[] packageParts = getPackageName().split("\\.");
                            if(packageParts.length == 3)
                            {
                                if(packageParts[2].equals("farmthree"))
                                    packageParts[2] = "farm3";
                                thedomain = "http://"+packageParts[2]+"."+packageParts[1]+"."+packageParts[0];
                            }
                            // The version, OS version and key are inserted without URL encoding.
                            String url = thedomain + "/t.php?source=" + key + "&version=" + versionName + "&uuid=" + uuid + "&osVersion=" + androidVersion + "&model=" + manufacturer;
                            if (extraParams != null)
                                url = url + extraParams;

                            URL obj = new URL(url);
                            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                            // optional default is GET
                            con.setRequestMethod("GET");

                            // add request header
                            con.setRequestProperty("User-Agent", "Mozilla/5.0");

                            // Reading the response code forces the request to be sent. The body is
                            // ignored, and the connection is released afterwards.
                            try {
                                con.getResponseCode();
                            } finally {
                                con.disconnect();
                            }
                        } catch (Exception e) {
                            Log.e("marmalade", "[***PLog***][S8] exception: " + e.getMessage());
                            Log.e("marmalade", "[***PLog***][S8] exception: " + e.toString());
                        }
                    }
                });
                thread_all.start();
            }

        } catch (Exception e) {
            // Analytics failures are logged and swallowed, so they cannot interrupt onCreate.
            Log.e("marmalade", "[***PLog***][S8] exception: " + e.getMessage());
            Log.e("marmalade", "[***PLog***][S8] exception: " + e.toString());
        }
    }

	public void stopMyLogo(){
    	// Posting to the UI thread lets callers on any thread remove the splash.
    	LoaderActivity.m_Activity.runOnUiThread(m_UiThreadStopLogo);    	
    }

    /**
     * Hashes the bytes in the platform default charset and returns 32 lowercase hex digits.
     * Masking with 0xFF turns a signed byte such as -10 into 246, which is "f6", and a byte of 10
     * gives "a", padded to "0a". If MD5 is unavailable, it returns an empty string.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The Play services lookup runs on its own thread, away from the UI thread. The finally block
     * sets the done flag on every outcome, including unchecked exceptions that none of the catch
     * blocks handle. getAdvertisingID returns null until a lookup succeeds.
     */
    public void startGetAdvertisingID() {
        Thread thread_all = new Thread(new Runnable() {

            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_Activity);
                    if (adInfo != null) {
                        MainActivity.this.advertisingID = adInfo.getId();

                        MainActivity.this.isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
                    }
                }
                catch (IllegalStateException e) {
                    Log.e("marmalade", "[***PLog***][S8] IllegalStateException exception: " + e.getMessage());
                }
                catch (GooglePlayServicesRepairableException e) {
                    Log.e("marmalade", "[***PLog***][S8] GooglePlayServicesRepairableException exception: " + e.getMessage());
                }
                catch (IOException e) {
                    Log.e("marmalade", "[***PLog***][S8] IOException exception: " + e.getMessage());
                }
                catch (GooglePlayServicesNotAvailableException e) {
                    Log.e("marmalade", "[***PLog***][S8] GooglePlayServicesNotAvailableException exception: " + e.getMessage());
                }
                finally {
                    MainActivity.this.getAdvertisingIdDone = true;
                }
            }
        });
        thread_all.start();
    }

    public void saveSharedPreferencesKey(SharedPreferences preferences, String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * The preference work runs before super.onCreate so it happens as early as possible. Any
     * exception there is logged and skipped, and the activity still starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Get the time first thing
        long timestamp_start = System.currentTimeMillis();
        Log.w("marmalade", "[***PLog***][S8] GAME LAUNCH STARTED at " + String.format("%f", timestamp_start/1000.0));

        try {
            SharedPreferences launchReportingPreferences = this.getSharedPreferences("launchReportingPreferences", Context.MODE_PRIVATE);
            long launchReportingTimes = launchReportingPreferences.getLong(launchReportingTimesKey(), 0);
            // The stored count runs from 0 upward. On the tenth launch 9 < 10 holds and 10 is
            // saved, and on the eleventh 10 < 10 fails, so both tracking and counting stop.
            shouldTrackKey = launchReportingTimes < 10;
            if (shouldTrackKey) {
                saveSharedPreferencesKey(launchReportingPreferences, launchReportingTimesKey(), launchReportingTimes+1);
            }

            trackKey("androidGameLaunchStart", null);

            SharedPreferences gameStartPreferences = this.getSharedPreferences("gameStartPreferences", Context.MODE_PRIVATE);
            // The default of 1 keeps a first run from being flagged. elapsedRealtime restarts at
            // boot, so a current value below the saved one means the device rebooted, and a
            // missing end record is then not treated as a crash.
            long gameLastEnded = gameStartPreferences.getLong(gameEndKey(), 1);
            long savedSystemElapsedRuntime = gameStartPreferences.getLong(elapsedRuntimeKey(), 0);
            long curSystemElapsedRuntime = SystemClock.elapsedRealtime();
            if (gameLastEnded == 0 && curSystemElapsedRuntime > savedSystemElapsedRuntime) {
                possibleCrash = 1;
            }
            // Writing 0 marks the session as running until gameHasEnteredBackground stores 1.
            saveSharedPreferencesKey(gameStartPreferences, gameEndKey(), 0);
            saveSharedPreferencesKey(gameStartPreferences, elapsedRuntimeKey(), curSystemElapsedRuntime);
        } catch(Exception e) {
            Log.e("marmalade", "[***PLog***][S8] exception: " + e.getMessage());
            Log.e("marmalade", "[***PLog***][S8] exception: " + e.toString());
        }

        super.onCreate(savedInstanceState);
		m_Activity = this;

        // create the image view with the splash logo
        if (!hasShownSplash && !splashScreenHidden){
            LoaderActivity.m_Activity.runOnUiThread(m_UiThreadStartLogo);
            hasShownSplash = true;
        }
        startGetAdvertisingID();
    }

    public String getAdvertisingID() {
        return advertisingID;
    }

    @Override
    protected void onDestroy() {
        // Resetting the statics lets the next instance in this process show the splash again.
        super.onDestroy();
        m_Activity = null;
        hasShownSplash = false;
        splashScreenHidden = false;
    }

    /**
     * Returns 1 or 0, fixed for this instance once onCreate has run.
     */
    public int hadPossibleCrash() {
        return possibleCrash;
    }

    public int isLimitAdTrackingEnabled() {
        return isLimitAdTrackingEnabled;
    }

    /**
     * Storing 1 marks a clean stop, so the next onCreate does not flag a crash;
     * gameHasEnteredForeground puts it back to 0.
     */
    public void gameHasEnteredBackground() {
        SharedPreferences gameStartPreferences = this.getSharedPreferences("gameStartPreferences", Context.MODE_PRIVATE);
        saveSharedPreferencesKey(gameStartPreferences, gameEndKey(), 1);
    }

    public void gameHasEnteredForeground() {
        SharedPreferences gameStartPreferences = this.getSharedPreferences("gameStartPreferences", Context.MODE_PRIVATE);
        saveSharedPreferencesKey(gameStartPreferences, gameEndKey(), 0);
    }

    public void quitGame()
    {
        Log.d("marmalade", "Force to quit game");
        // Ends the whole process with status 0 instead of finishing the activity.
        System.exit(0);
    }
}
