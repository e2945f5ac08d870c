/*
 * Robolectric tests of how often the rating prompt and the promo dialog appear across launches,
 * and of the rule that decides whether ads may show. Each test starts from a fresh application
 * with the media host, the fake web layer and storage permission installed. State is seeded into
 * shared preferences ("apprater", the ad manager's store and AppPromo's store) and read back from
 * them. Helpers find a dialog that is showing by a view it holds. They label the simulated
 * launches on which a prompt appeared by comparing the latest dialog, or the daily promo counter,
 * before and after each call.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static video.format.converter.view.HomeMenuTest.await;
import static video.format.converter.view.HomeMenuTest.png;
import static video.format.converter.view.HomeMenuTest.shownWidth;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.mivoro.AdManager;

import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestWeb;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class StartCadenceTest {

    /**
     * The tests assert whether the promo JSON was fetched by looking for this address in the fake
     * web layer's request log.
     */
    private static final String PROMO_JSON_URL = "https://promo-host.example/MP4VideoConverter.json";
    /**
     * One day in milliseconds, 86,400,000. The long literal matters for multiples: 31 * DAY is
     * 2,678,400,000, which is larger than Integer.MAX_VALUE.
     */
    private static final long DAY = 86400 * 1000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaHost.install(app);
        TestWeb.install();
        // The permission is granted before each test so that any check for it passes.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Builds one AppPromo2 entry. Title and show are spliced in without escaping, so they must not
     * contain quotes. A show of "false" gives a promo that is switched off.
     */
    private static String promoJson(String title, String show) {
        return "{\"MP4VideoConverter\":{\"AppPromo2\":{\"feature\":\"https://promo.example/feature.png\","
                + "\"icon\":\"https://promo.example/icon.png\",\"title\":\"" + title + "\",\"review_count\":\"12\","
                + "\"icon_top\":\"5\",\"header\":\"Promo App\",\"text\":\"Shows your CPU\","
                + "\"app_id\":\"com.example.promo\",\"show\":\"" + show + "\"}}}";
    }

    /**
     * Seeds the cache under "data" and "data_date". commit() writes synchronously, so an activity
     * built right afterwards reads the seeded values. A date more than a day old makes the JSON
     * count as stale, and it is fetched again.
     */
    private void cachePromoJson(String json, long date) {
        app.getSharedPreferences(AdManager.prefsName, 0).edit().putString("data", json).putLong("data_date", date).commit();
    }

    /**
     * Registering a minimal PackageInfo makes the package manager report pkg as installed.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The showing dialog that holds the view: R.id.tv_rate for the rater, R.id.tv_appname for the promo. */
    private static Dialog shown(int viewId) {
        // getShownDialogs also keeps dialogs that have since been dismissed, so isShowing filters
        // them out. The first match wins, and the method returns null when none matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * The cast throws if the view is missing or is not a TextView.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void thirdLaunchAsksForRatingAndShowsCachedPromo() throws Exception {
        // Two successful conversions are already recorded, so the launch count alone decides when
        // the rater prompts.
        app.getSharedPreferences("apprater", 0).edit().putInt("convert_success", 2).commit();
        // A current timestamp keeps the cached JSON fresh, so the JSON address is never requested
        // (asserted below).
        cachePromoJson(promoJson("CPU Info", "true"), System.currentTimeMillis());
        TestWeb.serve("https://promo.example/feature.png", png(12, 4));
        TestWeb.serve("https://promo.example/icon.png", png(6, 6));

        // Each launch runs the full lifecycle and is then destroyed, so only the persisted
        // counters carry over to the third launch.
        Robolectric.buildActivity(start_activity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(start_activity.class).setup().pause().stop().destroy();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        start_activity third = Robolectric.buildActivity(start_activity.class).setup().get();
        assertEquals("Rate Video Converter Pro", text(shown(R.id.tv_rate), R.id.tv_rate));

        // The promo shows only after its images load off the main thread, so await pumps the
        // looper until the dialog appears.
        await(() -> shown(R.id.tv_appname) != null);
        Dialog promo = shown(R.id.tv_appname);
        assertEquals("CPU Info", text(promo, R.id.tv_apptitle));
        assertEquals("(12)", text(promo, R.id.tv_reviewcount));
        assertEquals("Promo App", text(promo, R.id.tv_appname));
        assertEquals("Shows your CPU", text(promo, R.id.tv_apptext));
        // The widths match the first argument passed to png for each served image, which shows
        // that the downloaded images are the ones displayed.
        assertEquals(12, shownWidth(promo.findViewById(R.id.iv_appfeature)));
        assertEquals(6, shownWidth(promo.findViewById(R.id.iv_appicon)));
        assertFalse(TestWeb.requests().contains(PROMO_JSON_URL));

        // going to the store from the promo, then installing it, holds ads back while it runs
        promo.findViewById(R.id.btn_download).performClick();
        // The download button opens a market: link built from the promo's app_id.
        assertEquals("market://details?id=com.example.promo", String.valueOf(shadowOf(third).getNextStartedActivity().getData()));
        install("com.example.promo");
        // Once the promoted app is installed after the store visit, ads are held back within the
        // 30-day window.
        assertFalse(AppPromo.shouldShowAds(app, "com.example.promo", 30 * DAY));
    }

    @Test
    public void promoWithAnUnreadableIconMarginIsLeftOut() throws Exception {
        // Only icon_top has the quoted value "5" (review_count is "12"), so this replace leaves
        // just the icon margin unreadable.
        cachePromoJson(promoJson("CPU Info", "true").replace("\"5\"", "\"5dp\""), System.currentTimeMillis());
        TestWeb.serve("https://promo.example/feature.png", png(12, 4));
        TestWeb.serve("https://promo.example/icon.png", png(6, 6));
        new AppPromo().showDialog(Robolectric.buildActivity(start_activity.class).setup().get(), null);
        // a task queued after the two image loads finishes after their results are handled
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        // Because this task finishes after the image loads, the null check below cannot pass
        // merely because the loads are still pending.
        await(() -> after.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shown(R.id.tv_appname));
    }

    /** The launches among the next count (numbered from first) on which the rater prompted. */
    private static String raterPrompts(start_activity activity, int first, int count) {
        // Labels run from first to first + count - 1, separated by spaces. The result is empty
        // when nothing showed.
        StringBuilder shown = new StringBuilder();
        for (int i = first; i < first + count; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            AppRater.showIfDue(activity, false);
            // The rater counts as having prompted only when a new dialog object became the latest.
            if (ShadowDialog.getLatestDialog() != before) {
                shown.append(i).append(' ');
            }
        }
        return shown.toString().trim();
    }

    @Test
    public void ratingPromptsEveryFourthEligibleLaunchUntilRated() {
        start_activity activity = Robolectric.buildActivity(start_activity.class).setup().get();
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        // With two failures recorded, four launches bring no prompt. Lowering the count to one
        // below lets the prompt return.
        rater.edit().putInt("convert_success", 3).putInt("failed_count", 2).commit();
        assertEquals("", raterPrompts(activity, 1, 4));

        rater.edit().putInt("failed_count", 1).commit();
        // Over launches 1 to 8 the prompt falls on 3 and 7, every fourth launch starting with the
        // third.
        assertEquals("3 7", raterPrompts(activity, 1, 8));
        // Pressing rate in the latest prompt records the rating, and the next eight launches then
        // show nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_rate).performClick();
        assertEquals("", raterPrompts(activity, 9, 8));
        Dialog before = ShadowDialog.getLatestDialog();
        // Passing true shows the prompt even after rating, so a new dialog is expected.
        AppRater.showIfDue(activity, true);
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    /** The launches among the next count (numbered from first) that showed the promo (counted today). */
    private String promoShows(int first, int count) {
        SharedPreferences sp = app.getSharedPreferences(AppPromo.promoPrefsName, 0);
        StringBuilder shown = new StringBuilder();
        for (int i = first; i < first + count; i++) {
            // A launch counts as a showing only if it raised todays_count.
            int today = sp.getInt("todays_count", 0);
            new AppPromo().onAppLaunch(app);
            if (sp.getInt("todays_count", 0) != today) {
                shown.append(i).append(' ');
            }
        }
        return shown.toString().trim();
    }

    @Test
    public void promoShowsEveryFourthLaunchAtMostThreeADayAndRefetchesStaleJson() throws Exception {
        // a cached promo that is switched off: launches count without fetching anything
        cachePromoJson(promoJson("Off", "false"), System.currentTimeMillis());
        // Showings would fall on 3, 7, 11 and 15, but the cap of three per day drops 15.
        assertEquals("3 7 11", promoShows(1, 15));
        SharedPreferences sp = app.getSharedPreferences(AppPromo.promoPrefsName, 0);
        // Moving last_view back by a day and a second starts a new day. Launches 16 to 18 are not
        // due, and 19 shows.
        sp.edit().putLong("last_view", System.currentTimeMillis() - DAY - 1000).commit();
        assertEquals("19", promoShows(16, 4));
        assertTrue(TestWeb.requests().isEmpty());

        // JSON cached over 24 h ago is fetched again from the server
        cachePromoJson(promoJson("Off", "false"), System.currentTimeMillis() - DAY - 1000);
        TestWeb.serve(PROMO_JSON_URL, promoJson("Fresh", "true"));
        TestWeb.serve("https://promo.example/feature.png", png(2, 2));
        TestWeb.serve("https://promo.example/icon.png", png(2, 2));
        start_activity activity = Robolectric.buildActivity(start_activity.class).setup().get();
        // Labels 21 and 22 follow the activity built above as launch 20, so the call below is
        // launch 23, the next one due after 19.
        assertEquals("", promoShows(21, 2));
        new AppPromo().onAppLaunch(activity);
        await(() -> shown(R.id.tv_appname) != null);
        assertEquals("Fresh", text(shown(R.id.tv_appname), R.id.tv_apptitle));
        // The JSON is requested before either image.
        assertEquals(PROMO_JSON_URL, TestWeb.requests().get(0));
    }

    @Test
    public void adsWaitForEveryPromoToEndAndStayOffInThisBuild() {
        String promo = "com.example.promo";
        SharedPreferences sp = app.getSharedPreferences(AppPromo.promoPrefsName, 0);
        // With no promise recorded, ads are allowed.
        assertTrue(AppPromo.shouldShowAds(app, promo, 30 * DAY));

        // went to the store from the promo but nothing got installed
        sp.edit().putLong(promo + ".PROMISE", 1234321L).commit();
        assertTrue(AppPromo.shouldShowAds(app, promo, 30 * DAY));
        assertEquals("Could not find Promo App. Please install again.", ShadowToast.getTextOfLatestToast());
        install(promo);
        assertTrue(AppPromo.shouldShowAds(app, promo, 30 * DAY));

        sp.edit().putLong(promo + ".PROMISE", 1234321L).commit();
        // With the package installed, a new promise holds ads back on repeated calls, and also for
        // other packages.
        assertFalse(AppPromo.shouldShowAds(app, promo, 30 * DAY));
        assertFalse(AppPromo.shouldShowAds(app, promo, 30 * DAY));
        assertFalse(AppPromo.shouldShowAds(app, "com.example.other", 30 * DAY));
        // A promo timestamp 31 days old falls outside the 30-day window, so ads are allowed again.
        sp.edit().putLong(promo + ".PROMO", System.currentTimeMillis() - 31 * DAY).commit();
        assertTrue(AppPromo.shouldShowAds(app, "com.example.other", 30 * DAY));

        start_activity activity = Robolectric.buildActivity(start_activity.class).setup().get();
        // In this build, ad creation returns null and the ad manager reports the app as ad-free.
        assertNull(AdManager.createInterstitial(activity));
        assertNull(AdManager.createBanner(R.id.adView, activity));
        assertTrue(AdManager.isAdFree());
    }
}
