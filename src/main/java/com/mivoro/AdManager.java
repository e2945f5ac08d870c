/*
 * Wraps MoPub interstitial and banner ads for one Activity, with Facebook Audience Network as a
 * mediated network, and decides on each call whether an interstitial is actually shown. A factory
 * method builds an instance, attaches the view or creates the interstitial, and initializes the
 * SDK; for interstitials this follows a config refresh and a 1.2 s delay. The SDK completion
 * callback then loads the ad. Interstitial display is gated by a weekday policy from a remote JSON
 * config cached for 24 hours, a call counter and a promo check. As written, isAdsDisabled returns
 * true, so the factories return null.
 */
package com.mivoro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.FacebookAdapterConfiguration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import mp.format.video.converter.pro.R;

import org.json.JSONException;
import org.json.JSONObject;

import video.format.converter.view.AppPromo;

public class AdManager implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener
{
    /**
     * SharedPreferences file that holds the cached config text under "data" and its save time in
     * milliseconds under "data_date".
     */
    public static String prefsName = "MP4VideoConverter";

    private static String             logTag          = "MyAds-MoPub";
    /**
     * Static, so it is shared by every instance; it makes the Audience Network initialization in
     * initAudienceNetwork run once per process.
     */
    private static AtomicBoolean      sdkInitialized  = new AtomicBoolean(false);
    /**
     * Number of interstitial decisions since loadInterstitial. shouldShowInterstitial tests it
     * against a weekday or show_count modulus and then increments it.
     */
    private int                       adCounter       = 0;
    private int                       adType          = 0;
    private       AdListener          listener        = null;
    private       MoPubInterstitial   interstitial    = null;
    private       MoPubView           banner          = null;
    private       Activity            activity        = null;
    /**
     * Per instance and set only by the SDK initialization callback. Once it is true, initSdk and
     * the delayed load skip initialization.
     */
    private       boolean             sdkReady        = false;
    /**
     * Config JSON text, empty when there is no fresh cache or download. The download thread and
     * loadCachedConfig write it; readShowPolicy and shouldShowInterstitial read it.
     */
    private       String              cachedJson      = "";
    private       URL                 configUrl       = null;
    /**
     * Filled from the optional AppPromo2 block of the config and passed with promoDuration to
     * AppPromo.shouldShowAds.
     */
    private       String              promoAppId      = "";
    private       long                promoDuration   = 2678400000L; // one month = 31 days by default

    public AdManager(Activity act)
    {
        activity = act;
    }

    /**
     * Constant true, so every caller that checks it takes its early-return path.
     */
    public static boolean isAdsDisabled() {
        return true;
    }

    /**
     * With ads switched off, every user is ad-free.
     */
    public static boolean isAdFree() {
        return isAdsDisabled();
    }

    public void setAdType(int type) {
        adType = type;
    }

    /**
     * Loads the cached config first. Only when that is empty or expired does it start a background
     * thread to download a fresh copy, so the caller never waits on the network. Decisions made
     * before the download lands use the built-in weekday policy.
     */
    private void refreshConfig() {
        this.loadCachedConfig();
        if (!cachedJson.isEmpty()) {
            return;  // with cache: no need to reload config
        }
        try {
            configUrl = new URL("https://www.config-host.example/MP4VideoConverter.json");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        Thread readThread = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadConfig();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );
        readThread.start();
    }

    /**
     * Returns {useDefaultPolicy, showValue}. With a parsable config it picks today's entry under
     * MP4VideoConverter.Default (keys mon to sun). A show of "false" gives {false, false}.
     * Otherwise a show_count n > 0 shows only when adCounter % n == 1; for example n = 3 shows at
     * counts 1, 4 and 7. An n <= 0 always shows. An empty cache, a missing key or a non-numeric
     * count yields {true, true}.
     */
    private boolean[] readShowPolicy() {
        if (!cachedJson.isEmpty()) {
            Calendar cal = Calendar.getInstance();
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            try {
                JSONObject root       = new JSONObject(cachedJson).getJSONObject("MP4VideoConverter");
                JSONObject defValues  = root.getJSONObject("Default");
                JSONObject jsonMon    = defValues.getJSONObject("mon");
                JSONObject jsonTue    = defValues.getJSONObject("tue");
                JSONObject jsonWed    = defValues.getJSONObject("wed");
                JSONObject jsonThu    = defValues.getJSONObject("thu");
                JSONObject jsonFri    = defValues.getJSONObject("fri");
                JSONObject jsonSat    = defValues.getJSONObject("sat");
                JSONObject jsonSun    = defValues.getJSONObject("sun");
                JSONObject todayJson;
                switch (dayOfWeek) {
                    case Calendar.MONDAY:
                        todayJson = jsonMon;
                        break;
                    case Calendar.TUESDAY:
                        todayJson = jsonTue;
                        break;
                    case Calendar.WEDNESDAY:
                        todayJson = jsonWed;
                        break;
                    case Calendar.THURSDAY:
                        todayJson = jsonThu;
                        break;
                    case Calendar.FRIDAY:
                        todayJson = jsonFri;
                        break;
                    case Calendar.SATURDAY:
                        todayJson = jsonSat;
                        break;
                    case Calendar.SUNDAY:
                        todayJson = jsonSun;
                        break;
                    default:
                        todayJson = jsonMon;
                        break;
                }
                String show      = todayJson.getString("show");
                String showCount = todayJson.getString("show_count");
                boolean showOverallValue = Boolean.parseBoolean(show);
                // The promo fields are read before the show check, so they update even on days
                // when show is false. An app_id without a duration throws and falls to the default
                // policy, but promoAppId is already set by then.
                if (root.has("AppPromo2")) {
                    JSONObject promoProperties = root.getJSONObject("AppPromo2");
                    if (promoProperties.has("app_id")) {
                        promoAppId = promoProperties.getString("app_id");
                        promoDuration = promoProperties.getLong("duration");
                    }
                }
                if (!showOverallValue) {
                    return new boolean[]{false, false};
                }
                boolean showValue        = true;
                Integer nthCount = Integer.parseInt(showCount);
                if (nthCount > 0) {
                    showValue = (adCounter % nthCount == 1);
                }
                return new boolean[]{false, showValue};
            } catch (JSONException | NumberFormatException e) {
                // invalid config: fall back to the default policy
            }
        }
        return new boolean[] {true, true};
    }

    /**
     * Runs on the thread started by refreshConfig. Lines are joined without separators, which JSON
     * parsing tolerates. On success the text and the current time are saved, so loadCachedConfig
     * can serve them for the next 24 hours.
     */
    private void downloadConfig() {
        cachedJson = "";
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(configUrl.openStream()));

            String strLine;
            while ((strLine = br.readLine()) != null) {
                cachedJson += strLine;
            }
            br.close();
            long now = System.currentTimeMillis();
            SharedPreferences prefs = activity.getSharedPreferences(AdManager.prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("data", cachedJson);
            editor.putLong("data_date", now);
            editor.apply();
        } catch (IOException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Combines readShowPolicy with a fallback weekday schedule and the promo check, and counts
     * every call. With no config at all, Monday and Tuesday show when adCounter is odd (1, 3, 5),
     * Wednesday and Thursday show when adCounter % 3 == 2 (2, 5, 8), and Friday to Sunday always
     * show. Config text that fails to parse always shows. A skipped promo forces false.
     */
    private boolean shouldShowInterstitial() {
        if (AdManager.isAdsDisabled()) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        boolean useDefaultPolicy, showValue;
        boolean[] showPolicy = this.readShowPolicy();
        showValue        = showPolicy[1];
        useDefaultPolicy = showPolicy[0];
        if (useDefaultPolicy) {
            if (cachedJson.isEmpty()) {
                switch (dayOfWeek) {
                    case Calendar.MONDAY:
                    case Calendar.TUESDAY:
                        showValue = (adCounter % 2 == 1);
                        break;
                    case Calendar.WEDNESDAY:
                    case Calendar.THURSDAY:
                        showValue = (adCounter % 3 == 2);
                        break;
                    case Calendar.FRIDAY:
                    case Calendar.SATURDAY:
                    case Calendar.SUNDAY:
                        showValue = true;
                        break;
                    default:
                        showValue = true;
                        break;
                }
            } else {
                showValue = true;
            }
        }
        boolean showResult;
        if (!isPromoSkipped()) {
            showResult = showValue;
        } else {
            showResult = false;
        }
        // Incremented after the decision on every path, so the first call after loadInterstitial
        // tests 0. For example, under Monday's odd rule the first call is not shown and the second
        // is.
        adCounter++;
        return showResult;
    }

    /**
     * Static and needs the MoPub SDK initialized, which is why the initialization callback calls
     * it. The consent dialog loads asynchronously and is shown once loaded; a load failure is only
     * logged.
     */
    public static void showConsentIfNeeded(final Activity context)
    {
        final PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        if (personalInfoManager == null)
        {
            AdManager.log("PersonalInfoManager returned NULL.");
            return;
        }
        Boolean consentNeeded = personalInfoManager.shouldShowConsentDialog();
        if (consentNeeded) {
            AdManager.log("mPersonalInfoManager.shouldShowConsentDialog is TUE. Loading ConsentDialog");
            personalInfoManager.loadConsentDialog(new ConsentDialogListener() {
                @Override
                public void onConsentDialogLoaded()
                {
                    if (personalInfoManager != null) {
                        personalInfoManager.showConsentDialog();
                    }
                }

                @Override
                public void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode) {
                    MoPubLog.i("Consent dialog failed to load.");
                }
            });
        } else {
            AdManager.log("mPersonalInfoManager.shouldShowConsentDialog is FALSE");
        }
    }

    /**
     * When the interstitial is missing or not loaded, the listener gets onAdFailed with code 0. A
     * negative decision from shouldShowInterstitial is reported as onAdDismissed, so callers
     * continue the same way as after a real dismissal.
     */
    private void showInterstitialIfReady() {
        if (interstitial == null || !interstitial.isReady()) {
            AdManager.log("Interstitial NOT READY !");
            if (listener != null) {
                listener.onAdFailed(0, "INTERSTITIAL IS NOT READY");
            }
        }
        if (shouldShowInterstitial()) {
            interstitial.show();
        } else {
            if (listener != null) {
                listener.onAdDismissed();
            }
        }
    }

    private static void log(String message) {
        Log.i(logTag, message);
    }

    /**
     * True when AppPromo.shouldShowAds returns false for the configured promo app id and duration.
     * Before any config is read, promoAppId is empty and promoDuration is 31 days.
     */
    private boolean isPromoSkipped() {
        return !AppPromo.shouldShowAds(activity, promoAppId, promoDuration);
    }

    /**
     * Binds to an existing MoPubView in the activity's layout and initializes the SDK with the
     * banner ad unit. Returns null when ads are disabled or the view id is not found, so callers
     * must null-check.
     */
    public static AdManager createBanner(final int idBanner, Activity act) {
        if (AdManager.isAdsDisabled()) {
            return null;
        }
        MoPubView b = act.findViewById(idBanner);
        if (b == null) {
            return null;
        }
        AdManager ads = new AdManager(act);
        ads.setBanner(b);
        return ads;
    }

    /**
     * Returns null when ads are disabled. Otherwise the interstitial is created at once and loaded
     * only after the delayed SDK initialization.
     */
    public static AdManager createInterstitial(final Activity act) {
        if (AdManager.isAdsDisabled()) {
            return null;
        }
        AdManager ads = new AdManager(act);
        ads.loadInterstitial();
        return ads;
    }

    /**
     * Like createBanner, but it takes the view directly and, through loadBanner, uses the medium
     * ad unit (type 1).
     */
    public static AdManager attachBanner(MoPubView b, Activity act) {
        if (AdManager.isAdsDisabled()) {
            return null;
        }
        if (b == null) {
            return null;
        }
        AdManager ads = new AdManager(act);
        ads.loadBanner(b);
        return ads;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a Looper thread such
     * as the main thread. After time ms it initializes the SDK unless this instance is already
     * ready; the ad itself loads in the initialization callback.
     */
    private void scheduleLoad(final int adType, int time) {
        Handler handler = new Handler();
        final Runnable r = new Runnable()
        {
            public void run()
            {
                AdManager.log("Inter LOAD Delayed " + sdkReady);
                if (!sdkReady) {
                    initSdk(adType);
                }
            }
        };
        handler.postDelayed(r, time);
    }

    /**
     * Maps 0 to the interstitial unit, 1 to medium and any other value to the banner string
     * resource. setBanner passes 2 and loadBanner passes 1.
     */
    public static Integer getAdUnitResId(int type) {
        Integer res;
        switch (type) {
        case 0:  // AdType.Interstitial:
            res = R.string.mopub_interstitial;
            break;
        case 1:   // AdType.Medium:
            res = R.string.mopub_medium;
            break;
        default:    // ADView.Banner
            res = R.string.mopub_banner;
        }
        return res;
    }

    /**
     * Discards the saved config when it was never saved or is older than 24 hours (86,400,000 ms).
     * For example, text saved at 09:00 is still used at 08:59 the next day and cleared at 09:01.
     * Only "data" is cleared; data_date keeps the old time, which still reads as expired next
     * time.
     */
    private void loadCachedConfig() {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = activity.getSharedPreferences(AdManager.prefsName, Context.MODE_PRIVATE);
        String data = prefs.getString("data", "");
        long data_date = prefs.getLong("data_date", 0L);
        if ((data_date == 0L) || (now > data_date + 24 * 3600 * 1000)) {
            // reset old cache
            data =  "";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("data", data);
            editor.apply();
        }
        cachedJson = data;
    }

    // ------------------------------------------------------------------------
    //  Initialize Facebook Audience Network
    //
    public static void initAudienceNetwork(Activity act) {
        // Facebook Audience Network
        if (!sdkInitialized.getAndSet(true))
        {
            // getAndSet lets only the first caller initialize, however many activities call this.
            // The integration error mode below is set on every call.
            AudienceNetworkAds.initialize(act);
        }
        AdSettings.setIntegrationErrorMode(
            AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE
        );
    }

    // ------------------------------------------------------------------------
    //  Initialize MoPub SDK
    //
    private void initSdk(final int adType) {
        // Guarded by the per-instance sdkReady flag, which only the completion callback sets.
        AdManager.log("initSDK :: INITIALIZED = " + sdkReady);
        if (sdkReady) {
            return;
        }
        AdManager.log("initSDK :: AdType=" + adType);

        // Facebook Audience Network
        Map<String,String> facebookExtras = new HashMap<>();
        // Empty values for the three formats are passed as the Facebook adapter's mediated network
        // configuration.
        facebookExtras.put("banner",       "");
        facebookExtras.put("medium",       "");
        facebookExtras.put("interstitial", "");

        // The ad unit id of the requested type seeds the SDK configuration and, for banners, is
        // applied to the view in the callback.
        final String adUnitId = getAdUnitId(adType);
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId)
            .withLogLevel(MoPubLog.LogLevel.DEBUG)
            .withLegitimateInterestAllowed(false)
            .withMediatedNetworkConfiguration(FacebookAdapterConfiguration.class.getName(), facebookExtras)
            .build();
        MoPub.initializeSdk(
            activity,
            sdkConfiguration,
            new SdkInitializationListener()
            {
                @Override
                public void onInitializationFinished()
                {
                    AdManager.log("SDK initialized");
                    // Set before loading so a later scheduleLoad run skips re-initializing. A
                    // banner takes precedence over an interstitial here; the interstitial already
                    // carries its ad unit id from construction.
                    sdkReady = true;
                    showConsentIfNeeded(activity);
                    if (banner != null) {
                        AdManager.log("LOAD Banner.");
                        banner.setAdUnitId(adUnitId);
                        banner.loadAd();
                    } else if (interstitial != null) {
                        AdManager.log("LOAD Interstitial");
                        interstitial.load();
                    }
                }
            }
        );
    }

    // --------------------------------------------------------------------
    public interface AdListener {
        /**
         * Events forwarded from banner and interstitial callbacks. onAdDismissed also fires when
         * shouldShowInterstitial declines to show, and onAdFailed with code 0 means the
         * interstitial was not ready.
         */
        void onAdLoaded();
        void onAdFailed(int code, String message);
        void onAdDismissed();
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    // --------------------------------------------------------------------
    public void showAd() {
        // Logged before the disabled check, so the interstitial state appears even when nothing is
        // shown.
        String logInfo = (interstitial == null) ? "moInter = NULL"
                : (!interstitial.isReady()) ? "NOT READY !!!"
                : "Ready";
        AdManager.log(logInfo);
        if (AdManager.isAdsDisabled()) {
            return;
        }
        // An interstitial takes priority; a banner is force-refreshed only when this instance has
        // no interstitial.
        if (interstitial != null) {
            showInterstitialIfReady();
        }
        else if (banner != null) {
            banner.forceRefresh();
        }
    }

    public void onAdEvent(int adEvent) {
    }

    // --------------------------------------------------------------------
    @Override
    public void onBannerClicked(MoPubView view) {}
    @Override
    public void onBannerCollapsed(MoPubView view) {}
    @Override
    public void onBannerExpanded(MoPubView view) {}

    @Override
    public void onBannerFailed(MoPubView view, MoPubErrorCode code) {
        AdManager.log("Banner failed " + code.getIntCode() + " : " + code.toString());
        if (listener != null) {
            listener.onAdFailed(code.getIntCode(), code.toString());
        }
    }

    @Override
    public void onBannerLoaded(MoPubView view) {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    // --------------------------------------------------------------------
    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        AdManager.log("Inter Clicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        AdManager.log("Inter Dismissed");
        if (listener != null) {
            listener.onAdDismissed();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode code) {
        AdManager.log("Inter failed " + code.getIntCode() + " : " + code.toString());
        if (listener != null) {
            listener.onAdFailed(code.getIntCode(), code.toString());
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        AdManager.log("Inter Loaded " + listener);
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        AdManager.log("Inter SHOWN");
    }

    // ------------------------------------------------------------------------
    public void destroyAds() {
        // Which of the two is set depends on the factory that built this instance, so each is
        // null-checked.
        if (interstitial != null) {
            interstitial.destroy();
        }
        if (banner != null) {
            banner.destroy();
        }
    }

    // ------------------------------------------------------------------------
    public String getAdUnitId(int type) {
        return getStringResource(AdManager.getAdUnitResId(type));
    }

    // get String resource by its resource id
    public String getStringResource(final Integer id) {
        // Uses the activity given to the constructor, which therefore must be non-null.
        return activity.getResources().getString(id);
    }

    public MoPubView getBanner() {
        return banner;
    }

    // --------------------------------------------------------------------
    public void setBanner(MoPubView b) {
        // Stored before the disabled check, so getBanner returns the view even with ads off. The
        // listener and SDK initialization happen only when ads are enabled.
        banner = b;
        if (AdManager.isAdsDisabled()) {
            return;
        }
        banner.setBannerAdListener(this);
        initSdk(2);   // banner
    }
    // --------------------------------------------------------------------
    public void loadInterstitial() {
        // Resetting the counter restarts the show cadence with each new interstitial.
        adCounter = 0;
        String adUnitId = getAdUnitId(0);   // interstitial
        AdManager.log("InterID = " + adUnitId);
        interstitial = new MoPubInterstitial(activity, adUnitId);
        if (AdManager.isAdsDisabled()) {
            return;
        }
        interstitial.setInterstitialAdListener(this);
        // The config refresh starts first and runs in the background while the 1.2 s delayed
        // initialization is pending.
        this.refreshConfig();

        int delay = 1200;      // 1.2 seconds
        scheduleLoad(0, delay);
    }

    public void loadBanner(MoPubView b) {
        banner = b;
        if (AdManager.isAdsDisabled()) {
            return;
        }
        banner.setBannerAdListener(this);
        // Unlike setBanner, this path uses the medium ad unit.
        initSdk(1);   // medium
    }
}
