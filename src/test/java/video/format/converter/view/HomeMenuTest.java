/*
 * Tests the start screen's more-menu and browse button under Robolectric, with web requests
 * answered by TestWeb. It covers rating with feedback or a store link, the more-apps dialog loaded
 * from JSON, sharing the app, the privacy screen, and the once-a-day file manager prompt.
 * Background work is awaited by polling the main looper. Each check reads what the screen started
 * or showed through Robolectric shadows.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.mivoro.PrivacyPolicy;

import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestWeb;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    private Application app;
    /**
     * Built fresh for each test in setUp, after the host set-up and web routes are installed.
     */
    private start_activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaHost.install(app);
        // Clears served routes and the request log, so each test sees only its own requests.
        TestWeb.install();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity = Robolectric.buildActivity(start_activity.class).setup().get();
    }

    /** Opens the btn_more popup and taps one of its entries. */
    private void menu(int entry) {
        activity.findViewById(R.id.btn_more).performClick();
        // The popup is reached through the activity's popupWindow field; idle then runs what the
        // entry posted.
        activity.popupWindow.getContentView().findViewById(entry).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Sleeping lets background threads progress; idling then runs any results they posted
            // to the main thread.
            Thread.sleep(50);
            idle();
        }
        // After 200 polls of 50 ms, fails unless the condition finally holds.
        assertTrue(condition.getAsBoolean());
    }

    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size as PNG bytes; only its width is checked later, so each
        // icon's size shows which one landed.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The width of the bitmap an image view shows, -1 for none. */
    static int shownWidth(View image) {
        Object d = ((ImageView) image).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    private String nextStartedUri() {
        // String.valueOf turns a started intent without data into "null" for the comparison.
        return String.valueOf(shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test(timeout = 60000)
    public void rateDialogSendsLowRatingFeedbackAndHighRatingOpensStore() throws Exception {
        // The account permissions and one account let the feedback sender fill in the from and
        // name fields.
        shadowOf(app).grantPermissions("android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS");
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.doe@mail.example", "com.google"));
        // The feedback endpoint answers OK; the request's query carries the fields checked below.
        TestWeb.serve("https://www.appmaker.example/webservices/feedback.php", "OK");

        menu(R.id.llRate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView feedbackLabel = dialog.findViewById(R.id.tv_feedback);
        dialog.findViewById(R.id.iv_star2).performClick();
        dialog.findViewById(R.id.btn_rate).performClick();
        // Two stars then Rate reveal the feedback label instead of sending.
        assertEquals(View.VISIBLE, feedbackLabel.getVisibility());
        // a long run of blank lines inside the text is kept as typed, and at once
        ((EditText) dialog.findViewById(R.id.et_feedback)).setText("Too slow" + "\n".repeat(3000) + "on start\n\n");
        // With text entered, Rate sends and shows the thank-you text.
        dialog.findViewById(R.id.btn_rate).performClick();
        assertEquals(app.getString(R.string.thank_you), feedbackLabel.getText().toString());

        // Sending happens off the main thread; wait until the request reaches TestWeb.
        await(() -> !TestWeb.requests().isEmpty());
        Uri sent = Uri.parse(TestWeb.requests().get(0));
        // from is the account address followed by a semicolon; name is the address part before the
        // @.
        assertEquals("jane.doe@mail.example;", sent.getQueryParameter("from"));
        assertEquals("jane.doe", sent.getQueryParameter("name"));
        assertEquals("Video Converter Pro", sent.getQueryParameter("app"));
        // The message prefixes the rating and drops the trailing blank lines, unlike the inner
        // ones.
        assertEquals("RATING=2\n TEXT: Too slow" + "\n".repeat(3000) + "on start", sent.getQueryParameter("message"));
        // The dialog closes some time after sending.
        await(() -> !dialog.isShowing());

        menu(R.id.llRate);
        Dialog second = ShadowDialog.getLatestDialog();
        // Each Rate entry builds a new dialog.
        assertNotSame(dialog, second);
        second.findViewById(R.id.iv_star5).performClick();
        // Five stars hide the feedback field; Rate then opens this app's store page and closes the
        // dialog.
        assertEquals(View.GONE, second.findViewById(R.id.et_feedback).getVisibility());
        second.findViewById(R.id.btn_rate).performClick();
        assertEquals("market://details?id=mp.format.video.converter.pro", nextStartedUri());
        assertFalse(second.isShowing());
    }

    @Test
    public void menuSharesAppShowsMoreAppsAndPrivacy() throws Exception {
        // One entry's template: icon URL, app id, text and show flag, filled in per app.
        String entry = "{\"icon\":\"https://icons.example/%s.png\",\"app_id\":\"com.example.%s\",\"text\":\"App %s\",\"show\":\"%s\"}";
        TestWeb.serve("https://moreapps.example/MP4VideoConverter.json", "{\"MP4VideoConverter\":{\"MoreApps\":{"
                + "\"first_app\":" + String.format(entry, "one", "one", "One", "true") + ","
                + "\"second_app\":" + String.format(entry, "two", "two", "Two", "false") + ","
                + "\"third_app\":" + String.format(entry, "three", "three", "Three", "TRUE") + "}}}");
        // The second app is hidden and gets no icon; sizes 7 and 9 tell which bitmap reached which
        // button.
        TestWeb.serve("https://icons.example/one.png", png(7, 7));
        TestWeb.serve("https://icons.example/three.png", png(9, 9));

        menu(R.id.llMore);
        // The dialog is filled after the JSON download; wait until the latest dialog has the third
        // app's view.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.third_app) != null);
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more.isShowing());
        assertEquals("App One", ((TextView) more.findViewById(R.id.tv_first_app)).getText().toString());
        assertEquals(View.GONE, more.findViewById(R.id.second_app).getVisibility());
        // The show values true, false and TRUE give visible, gone and visible.
        assertEquals(View.VISIBLE, more.findViewById(R.id.third_app).getVisibility());
        await(() -> shownWidth(more.findViewById(R.id.ib_third_app)) == 9 && shownWidth(more.findViewById(R.id.ib_first_app)) == 7);
        // Tapping an icon opens that app's store page.
        more.findViewById(R.id.ib_third_app).performClick();
        assertEquals("market://details?id=com.example.three", nextStartedUri());
        more.findViewById(R.id.btn_dismiss).performClick();
        assertFalse(more.isShowing());

        // The llSetting entry shares the app through a chooser around ACTION_SEND whose text names
        // the app and ends with its store link; the start screen then finishes.
        menu(R.id.llSetting);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Video Converter Pro"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=mp.format.video.converter.pro"));
        assertTrue(activity.isFinishing());

        menu(R.id.llPrivacy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicy.class.getName(), privacy.getComponent().getClassName());
        // The started intent is used to build the privacy screen, whose text and back button are
        // checked.
        PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class, privacy).setup().get();
        String text = ((TextView) policy.findViewById(R.id.tv_policy)).getText().toString();
        assertTrue(text.startsWith("Privacy Policy"));
        assertTrue(text.contains("Information Collection and Use"));
        policy.findViewById(R.id.btnBack).performClick();
        assertTrue(policy.isFinishing());
    }

    @Test
    public void browseWithoutFileManagerOffersItOnceADayThenThePicker() throws Exception {
        // No file manager is installed, so Browse first shows the install prompt.
        activity.findViewById(R.id.button_browse).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(R.id.tv_share_this_app)).getText().toString().contains("FileManager"));
        prompt.findViewById(R.id.btn_dismiss).performClick();
        assertFalse(prompt.isShowing());
        // Dismiss falls back to the system document picker for openable videos.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));

        activity.findViewById(R.id.button_browse).performClick();
        // Within a day no new prompt is built and the picker opens directly.
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());

        // a day later it asks again; "install" opens the store once the heart has played
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("last_install_fm_request", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        // With the last request stored 25 hours back, Browse prompts again with a new dialog.
        activity.findViewById(R.id.button_browse).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(prompt, again);
        again.findViewById(R.id.btn_install).performClick();
        // Install keeps the dialog up while its animation plays; two seconds later it is closed
        // and the file manager's store page is opened.
        assertTrue(again.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(again.isShowing());
        assertEquals("market://details?id=com.mivoro.FileManager", nextStartedUri());

        // "install", then "dismiss" before the heart has played: only the dismiss answers
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("last_install_fm_request", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        activity.findViewById(R.id.button_browse).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_install).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss).performClick();
        // After two seconds, only the picker from dismiss has been started, and nothing else is
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
