package com.misavik.fruitsplash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.mainactivity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import tracker.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Shared by launch(), prefs() and the settings writes, so values seeded here are what the
     * launched activities read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every controller launch() built, in launch order; destroyAll() walks this list, and the
     * splash test removes the first entry to destroy that activity early.
     */
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    private TrackerServer tracker;

    @Before
    public void startTracker() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back for the proxy setting.
        tracker = new TrackerServer(0);
        // Set before any launch(), so even the ping sent on launch goes through the proxy; each
        // @Before overwrites the port with the new server's.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(tracker.port()));
    }

    @After
    public void destroyAll() {
        // The splash flags are static: every launched activity is destroyed so they reset.
        for (ActivityController<? extends Activity> controller : launched)
            controller.destroy();
        tracker.stop();
    }

    /** Starts the manifest's launcher activity, as Android does. */
    private MainActivity launch() throws Exception {
        // The intent comes from the manifest, so the test runs whatever activity is declared as
        // the launcher rather than naming one.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, postCreate, resume and visible, so whatever the activity
        // does on creation has run before the test checks it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        launched.add(controller);
        // The cast throws ClassCastException if the launcher is not a MainActivity.
        return (MainActivity) controller.get();
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private boolean logged(String tag, String text) {
        // Substring match over every message logged under the tag during this test.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private boolean eventSent(String key) {
        // The trailing comma stops a key from matching a longer one: a hit logs as {type=event,
        // ..., action=levelDone, label=...}, so "action=level," would not match it.
        return logged("Analytics", "action=" + key + ",");
    }

    private URI nextPing() throws InterruptedException {
        // Waits up to ten seconds and returns null on timeout, so a missing ping makes the caller
        // fail with a NullPointerException rather than an assertion.
        return tracker.pings.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void launchLogsCountsAndReportsTheStart() throws Exception {
        launch();

        assertTrue(logged("marmalade", "GAME LAUNCH STARTED"));
        // One launch leaves the launch counter for version 1.0 at 1; the eleventh-launch test
        // seeds the same key.
        assertEquals(1, prefs("launchReportingPreferences").getLong("launchReportingTimes1.0", 0));
        assertTrue(eventSent("androidGameLaunchStart"));
        // Only the start of the query is fixed here; uuid, osVersion and model depend on the
        // device and are checked in the trackKey test.
        assertTrue(nextPing().getRawQuery().startsWith("source=androidGameLaunchStart&version=1.0&"));
    }

    private List<View> splashViews(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Only ImageView and RelativeLayout children are kept, in child order, which the
            // splash test reads as the image first and the spinner box second.
            if (child instanceof ImageView || child instanceof RelativeLayout)
                views.add(child);
        }
        return views;
    }

    /**
     * The qualifiers give 360 x 640 dp at xhdpi, two pixels per dp, which the padding figures
     * below are worked from.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void splashShowsImageAndSpinnerOnceUntilDestroyed() throws Exception {
        MainActivity first = launch();
        List<View> splash = splashViews(first);
        assertEquals(2, splash.size());
        ImageView image = (ImageView) splash.get(0);
        assertEquals(R.drawable.splash, shadowOf(image.getBackground()).getCreatedFromResId());
        RelativeLayout box = (RelativeLayout) splash.get(1);
        assertTrue(box.getChildAt(0) instanceof ProgressBar);
        // 720 x 1280 px: a quarter of the width on each side, a fiftieth of the height below.
        assertEquals(180, box.getPaddingLeft());
        assertEquals(180, box.getPaddingRight());
        // 1280 / 50 is 25.6, so the expected 25 means the fraction is cut off, not rounded.
        assertEquals(25, box.getPaddingBottom());

        // stopMyLogo() takes both views off this activity.
        first.stopMyLogo();
        assertTrue(splashViews(first).isEmpty());

        // While the first activity is still alive, a new launch gets no splash at all.
        assertTrue(splashViews(launch()).isEmpty());
        // Destroying the first activity lets the next launch show both views again; removing it
        // from launched keeps destroyAll from destroying it a second time.
        launched.remove(0).destroy();
        assertEquals(2, splashViews(launch()).size());
    }

    @Test
    public void crashIsFlaggedWhenTheLastSessionNeverReachedBackground() throws Exception {
        // The first launch has no earlier session, so nothing is flagged.
        assertEquals(0, launch().hadPossibleCrash());

        // Moving the clock forward keeps the previously saved elapsed realtime below the current
        // one, the case the test treats as no reboot.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        MainActivity second = launch();
        // The first session never reported going to background, so the second launch flags a
        // possible crash.
        assertEquals(1, second.hadPossibleCrash());

        second.gameHasEnteredBackground();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        MainActivity third = launch();
        assertEquals(0, third.hadPossibleCrash());

        third.gameHasEnteredBackground();
        // Coming back to the foreground reopens the session, so without a new background call the
        // next launch flags a crash again.
        third.gameHasEnteredForeground();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(1, launch().hadPossibleCrash());

        // A reboot restarts elapsed realtime, so the saved value is larger than the current one.
        prefs("gameStartPreferences").edit()
                .putLong("systemElapsedRuntime1.0", SystemClock.elapsedRealtime() + 1000).commit();
        // The previous session never went to background, yet the result is 0, so a detected reboot
        // overrides the crash check.
        assertEquals(0, launch().hadPossibleCrash());
    }

    /** The advertising ID lookup runs on its own thread. */
    private void awaitLookup(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds and returns without failing on timeout; the
        // assertions after it then report the failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
    }

    @Test
    public void advertisingIdComesFromTheDeviceOrStaysUnknown() throws Exception {
        MainActivity withoutId = launch();
        awaitLookup(() -> logged("marmalade", "GooglePlayServicesNotAvailableException"));
        assertNull(withoutId.getAdvertisingID());
        // With no lookup result, the activity reports limited ad tracking as 1.
        assertEquals(1, withoutId.isLimitAdTrackingEnabled());

        ContentResolver resolver = context.getContentResolver();
        Settings.Secure.putString(resolver, "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);
        MainActivity withId = launch();
        awaitLookup(() -> withId.getAdvertisingID() != null);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", withId.getAdvertisingID());
        assertEquals(0, withId.isLimitAdTrackingEnabled());
    }

    @Test
    public void trackKeyPingsTheTrackerWithDeviceDetails() throws Exception {
        // Build fields feed osVersion and model; the expected model joins manufacturer and model
        // with a dash and turns spaces into dashes, so Acme and "X 1" give Acme-X-1.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X 1");
        ShadowBuild.setVersionRelease("15");
        // Without a device ID the ANDROID_ID is hashed: md5("androidid42" + salt), worked out by md5sum.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "androidid42");
        MainActivity activity = launch();
        URI launchPing = nextPing();
        // Through a proxy the full URL is sent, so the app's own host name shows up even though
        // the request reached localhost.
        assertEquals("fruitsplash.misavik.com", launchPing.getHost());
        assertEquals("source=androidGameLaunchStart&version=1.0&uuid=8e1f14c23613ef5288a3139591bfa23b"
                + "&osVersion=15&model=Acme-X-1", launchPing.getRawQuery());

        // Once a device ID exists, later pings carry a different uuid, as the second expected hash
        // shows.
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("359881030314356");
        // The second argument is appended to the query as it stands, after model.
        activity.trackKey("levelDone", "&level=3");
        assertTrue(eventSent("levelDone"));
        assertEquals("source=levelDone&version=1.0&uuid=ac4405554dea3231289c170092cb8c43"
                + "&osVersion=15&model=Acme-X-1&level=3", nextPing().getRawQuery());
    }

    @Test
    public void eleventhLaunchOfAVersionSendsEventsButNoPing() throws Exception {
        // Seeding 10 makes this the eleventh launch of version 1.0.
        prefs("launchReportingPreferences").edit().putLong("launchReportingTimes1.0", 10).commit();
        MainActivity activity = launch();
        activity.trackKey("levelDone", null);

        assertTrue(eventSent("androidGameLaunchStart"));
        assertTrue(eventSent("levelDone"));
        // One second with no request counts as no ping; past the tenth launch both the launch ping
        // and trackKey pings are skipped.
        assertNull(tracker.pings.poll(1, TimeUnit.SECONDS));
        // The counter stays at 10 rather than 11, so this launch was not counted.
        assertEquals(10, prefs("launchReportingPreferences").getLong("launchReportingTimes1.0", 0));
    }
}
