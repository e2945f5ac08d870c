/*
 * Shows a star-rating dialog on the given start_activity and records in the "apprater" preferences
 * whether and when to prompt again. showIfDue gates the prompt on stored counters, then
 * showRateDialog builds the dialog and keeps it in the static ratingDialog, which every helper
 * below reads. The activity and package name are static too, so showIfDue must run before any
 * helper. Star taps set image tags that getRating reads back. A rating of four or five sends the
 * user to the store, a lower one collects feedback text instead, and completing either path sets
 * dontshowagain.
 */
package video.format.converter.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import com.video.converter.util.MediaUtil;

import mp.format.video.converter.pro.R;

public class AppRater {

	private static String appName = "";
	private static String packageName = "";
	/**
	 * Thin wrappers so the anonymous listeners in showRateDialog can reach the private helpers.
	 */
	static void openStore(String pkgName)
	{
		openMarket(pkgName);
	}
	static void submitFeedback() { sendFeedbackEmail(); }
	static void showThankYou() { showThankYouView(); }

	private static start_activity activity = null;
	private static Dialog ratingDialog = null;

	private static boolean showAlways = false;

	/**
	 * Unless forced, returns early when dontshowagain is set or when convert_success minus
	 * failed_count is below 2, e.g. 3 successes and 2 failures give 1. Only calls that pass this
	 * gate advance launch_count.
	 */
	public static void showIfDue( start_activity cont, boolean forced )
	{
		activity = cont;
		showAlways = forced;
		packageName = activity.getPackageName();

		final SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if( showAlways == false )
		{	// check preference...
			if ( prefs.getBoolean("dontshowagain", false) )
				return;
			int numConvertSuccesses = prefs.getInt("convert_success", 0);
			int numConvertFailures = prefs.getInt("failed_count", 0);
			int validConverts = numConvertSuccesses - numConvertFailures;
			if( validConverts < 2 )
				return;
		}

		// One editor collects every counter change here and is handed to the dialog, whose buttons
		// commit it again later with dontshowagain.
		final SharedPreferences.Editor editor = prefs.edit(); // hit preference to see if we should display rating dialog..

		int DaysUntilPrompt = 0;				// change this here if you want rating to happen later

		// Counts only the calls that got past the gate above, not every start of the app.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least % days before opening
		Long date_lastRated = prefs.getLong("date_lastrated", 0);
		// A stored zero means no date yet, so the first qualifying call stamps the current time.
		if( date_lastRated == 0 )
		{
			date_lastRated = System.currentTimeMillis();
			editor.putLong("date_lastrated", date_lastRated);
		}

		boolean promptDue = false;

		// Prompts on counts 3, 7, 11 and so on: a stored 2 becomes 3 here, and 3 % 4 == 3. With
		// DaysUntilPrompt at 0, the time test passes whenever the stored date is not in the
		// future.
		if ( (launch_count%4)==3 )
		{
			// every fourth launch
			if ( (date_lastRated + (DaysUntilPrompt * 24 * 60 * 60 * 1000))<=System.currentTimeMillis() )
				promptDue = true;
		}

		// A forced call skips the count and date tests, and showing the dialog restamps
		// date_lastrated.
		if ( promptDue||showAlways )
		{
			appName = MediaUtil.getAppName(activity);
			// Update the date (so it doesnt happen for another number of launches...)
			date_lastRated = System.currentTimeMillis();
			editor.putLong("date_lastrated", date_lastRated);
			showRateDialog(activity, editor);
		}
		// Commits even when no dialog is shown, so the count and the dates persist either way.
		editor.commit();
	}

	/**
	 * Fills stars 1..index and tags them 1, and empties the rest and tags them 10; getRating reads
	 * these tags back. For index 4 or 5 the feedback views are hidden and the button is relabelled
	 * to rate; a lower index leaves those views as they are.
	 */
	private static void setRating(int index)
	{
		int rid[] =  { R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5 };
		for (int i=0;i<index;i++)
		{
			ImageView im = ratingDialog.findViewById(rid[i]);
			im.setImageResource(R.drawable.single_star_1);
			im.setTag(1);
		}
		Button rateButton = ratingDialog.findViewById(R.id.btn_rate);
		rateButton.setEnabled(true);
		if ( index >= 4 )
		{
			TextView tv = ratingDialog.findViewById(R.id.tv_feedback);
			tv.setVisibility(View.GONE);
			EditText et = ratingDialog.findViewById(R.id.et_feedback);
			et.setVisibility( View.GONE);
			rateButton.setText(activity.getResources().getString(R.string.rate) + " " + appName);
		}

		for (int i=index; i<5; i++)
		{
			ImageView im = ratingDialog.findViewById(rid[i]);
			im.setImageResource(R.drawable.single_star_0);
			im.setTag(10);
		}
	}

	/**
	 * Counts stars from the first until one is tagged 10. After setRating(3), stars 1-3 carry 1
	 * and star 4 carries 10, so the result is 3; five filled stars give 5.
	 */
	private static int getRating () {
		int rid[] =  { R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5 };
		int rating = 0;
		for (; rating < 5; rating++ ) {
			ImageView im = ratingDialog.findViewById(rid[rating]);
			if ( (int)im.getTag() == 10 )
				break;
		}
		return rating;
	}

	/**
	 * Tries the market: URI first and falls back to the web store page when no activity can handle
	 * it.
	 */
	private static void openMarket(String pkgname)
	{
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgname)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgname)));
		}
	}

	/**
	 * Star n calls setRating(n), so tapping the third star fills three.
	 */
	private static void bindStarListeners(final Dialog dialog)
	{
		if ( dialog == null ) return;

		final ImageView iv_star1 = dialog.findViewById(R.id.iv_star1);
		final ImageView iv_star2 = dialog.findViewById(R.id.iv_star2);
		final ImageView iv_star3 = dialog.findViewById(R.id.iv_star3);
		final ImageView iv_star4 = dialog.findViewById(R.id.iv_star4);
		final ImageView iv_star5 = dialog.findViewById(R.id.iv_star5);

		iv_star1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRating(1);
			}
		});

		iv_star2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRating(2);
			}
		});

		iv_star3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRating(3);
			}
		});

		iv_star4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRating(4);
			}
		});

		iv_star5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRating(5);
			}
		});
	}

	/**
	 * Builds a body such as RATING=2 followed by the typed text, then passes it with an address
	 * and subject to the activity's setFeedbackFields.
	 */
	private static void sendFeedbackEmail()
	{
		EditText et = ratingDialog.findViewById(R.id.et_feedback);
		String feedback = et.getText().toString();
		String body = String.format("RATING=%d\n TEXT: %s", getRating(), feedback);
		activity.setFeedbackFields("feedback@mail.example", "Feedback from MP4VideoConverter", body );
	}

	/**
	 * Disables both buttons during the timed dismissal and hides the text box. The feedback label
	 * is set to 110 pixels high and reused for the thank-you text.
	 */
	private static void showThankYouView()
	{
		Button b = ratingDialog.findViewById(R.id.btn_rate);
		b.setEnabled(false);

		b = ratingDialog.findViewById(R.id.btn_dismiss);
		b.setEnabled(false);

		EditText et = ratingDialog.findViewById(R.id.et_feedback);
		et.setVisibility(View.GONE);

		TextView tv = ratingDialog.findViewById(R.id.tv_feedback);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tv.getLayoutParams();
		layoutParams.height = 110;
		tv.setLayoutParams(layoutParams);
		tv.setText(R.string.thank_you);
	}

	/**
	 * Stores the new dialog in ratingDialog first, because setRating, getRating and the feedback
	 * helpers look up views through that field. appName should already be set; showIfDue sets it
	 * just before calling.
	 */
	public static void showRateDialog (final Context mContext, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		ratingDialog = dialog;
		dialog.setTitle(mContext.getResources().getString(R.string.rate) + " " + appName);
		dialog.setContentView(R.layout.app_rater);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.semi_blue)));

		TextView tv = dialog.findViewById(R.id.tv_ifyou);
		tv.setText(mContext.getResources().getString(R.string.ifyouenjoy) + " " + appName + ", " + mContext.getResources().getString(R.string.plsrate));

		tv = dialog.findViewById(R.id.tv_rate);
		tv.setText(mContext.getResources().getString(R.string.rate) + " " + appName);

		// if the file manager is not installed, prompt to promote it...
		if ( !MediaUtil.isPackageEnabled("com.mivoro.FileManager", mContext.getPackageManager()) )
		{
			// Shown only when the checked package is not enabled; its button opens that package's
			// store page.
			LinearLayout fileManagerRow = dialog.findViewById(R.id.ll_filemanager);
			fileManagerRow.setVisibility(View.VISIBLE);
			ImageButton ib = dialog.findViewById(R.id.ib_filemanager);
			ib.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openStore("com.mivoro.FileManager");
				}
			});
		}


		// The image button opens the store at once, whatever stars are set, and stops future
		// prompts.
		ImageButton bt = dialog.findViewById(R.id.ib_rate);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStore(packageName);
				if ( editor != null ) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		Button b = dialog.findViewById(R.id.btn_rate);
		b.setText(mContext.getResources().getString(R.string.rate) + " " + appName);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A rating of 4 or 5 goes to the store. Below that, the first press reveals the
				// feedback box and relabels the button. The next press, recognised because the
				// label is now visible, records dontshowagain, hands over the feedback and shows
				// the thank-you view.
				if (getRating() >= 4 ) {
					openStore(packageName);
					if ( editor != null ) {
						editor.putBoolean("dontshowagain", true);
						editor.commit();
					}
					dialog.dismiss();
				} else {
					TextView t = dialog.findViewById(R.id.tv_feedback);
					if ( t.getVisibility() == View.GONE ) {
						t.setVisibility(View.VISIBLE);
						EditText et = ratingDialog.findViewById(R.id.et_feedback);
						et.setVisibility(View.VISIBLE);
						et.setFocusableInTouchMode(true);
						et.requestFocus();
						Button bt = ratingDialog.findViewById(R.id.btn_rate);
						bt.setText(R.string.send_feedback);
					} else {
						if ( editor != null ) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
						submitFeedback();
						showThankYou();
						// wait for 2 seconds before dismissing the dialog...
						final Timer tm = new Timer();
						// After 2000 ms the task dismisses the dialog, clears the static
						// reference and ends the Timer's own thread, which it runs on.
						tm.schedule(new TimerTask() {
							@Override
							public void run() {
								ratingDialog.dismiss();
								ratingDialog = null;
								tm.cancel();
							}
						}, 2000);
					}
				}
			}
		});

		// Dismissing leaves dontshowagain unset, so the prompt can return on a later qualifying
		// count.
		b = dialog.findViewById(R.id.btn_dismiss);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		bindStarListeners(dialog);

		// show the dialog
		dialog.show();
	}
}
