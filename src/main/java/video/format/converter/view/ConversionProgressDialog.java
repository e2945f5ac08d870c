/*
 * Shows a progress dialog that the user cannot dismiss, for a conversion run by the owning
 * VideoCutActivity, with pause and cancel buttons. onCreate builds the view and starts a Timer
 * that fires every 500 ms. Each tick posts progressTask to the UI thread, which reads
 * FFmpeg.getProgress, rescales it by maxProgress and hands it to updateProgress. Until progress
 * first reaches 0.2, the header label blinks; after that it switches once to the wait text. Pause
 * and cancel are routed back to the activity, and the ticks continue until stopTimer is called.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.mivoro.AdManager;
import com.mivoro.FFmpeg;
import com.video.converter.util.MediaUtil;

import java.util.Timer;
import java.util.TimerTask;

import mp.format.video.converter.pro.R;

public class ConversionProgressDialog extends Dialog implements
		android.view.View.OnClickListener, DialogInterface.OnDismissListener {

	/**
	 * Scale for the raw reading: a value below 100 stretches the reading to a percentage, while
	 * 100 or more leaves the reading as it is.
	 */
	private double maxProgress = 100.0;
	public VideoCutActivity activity = null;
	
	public ConversionProgressDialog(Activity activity) {
		super(activity);
		// The cast throws ClassCastException unless the owner is a VideoCutActivity, which the
		// pause, cancel and ad code depend on.
		this.activity = (VideoCutActivity) activity;
	}

	private void confirmCancel() {
		String msg = activity.getResources()
				.getString(R.string.str_really_cancel);
		AlertDialog alertDialog = new AlertDialog.Builder(activity)
				.setMessage(msg)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Blocking touches keeps pause and cancel from being pressed again while
						// cancellation runs; the progress dialog itself stays open.
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
						Button cancelBtn = findViewById(R.id.btn_cancel);
						cancelBtn.setText(getContext().getResources().getString(R.string.canceling));
						activity.cancelConversion();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public void setMaxProgress(double maxProgress) {
		this.maxProgress = maxProgress;
	}

	/**
	 * Only the top is clamped: 42.37 shows as "42.4 %" and sets the bar to 4237, which is progress
	 * in hundredths of a percent.
	 */
	public void updateProgress(double progress) {
		if (progress > 100)
			progress = 100;

		TextView tv = findViewById(R.id.trans_text);
		String s = String.format("%.1f %%", progress);
		tv.setText(s);
		ProgressBar bar = findViewById(R.id.trans_progress);
		bar.setProgress((int)(progress*100));
	}

	public void onDismiss(DialogInterface dialog) {
		
	}

	private boolean waiting = true;
	private int blinkCount = 0;
	
	private Runnable progressTask = new Runnable() {
		public void run() {
			double progress = 0.0;
			try {
				// A native load failure is logged and leaves progress at 0, so the ticks continue
				// and show 0 % instead of ending the task.
				progress = FFmpeg.getProgress();
			} catch (java.lang.UnsatisfiedLinkError e) {
				e.printStackTrace();
			} catch (java.lang.ExceptionInInitializerError e){
				e.printStackTrace();
			}catch(NoClassDefFoundError e){
				e.printStackTrace();
			}
			if (maxProgress < 100.0) {
				// For example, maxProgress 40 and a raw reading of 10 give 25 %.
				progress = progress / maxProgress * 100.0;
			}
			updateProgress(progress);
			
			if (waiting){
				TextView label = findViewById(R.id.txt_dia);
				if (progress < 0.2f){
					// The post-increment makes the count run 0, 1, 2 (blue), then reset to -3 and
					// run -3, -2, -1 (white). At 500 ms ticks, the label is blue for 1.5 s and
					// white for 1.5 s.
					if (blinkCount++ >= 0){
						label.setTextColor(getContext().getResources().getColor(R.color.blue2));
					} else {
						label.setTextColor(getContext().getResources().getColor(R.color.white));
					}
					if (blinkCount >= 3)
						blinkCount = -3;
				} else {
					label.setText(R.string.str_wait);
					label.setTextColor(getContext().getResources().getColor(R.color.white));
					// Clearing waiting means every later tick skips the label block.
					waiting = false;
				}
			}
		}
	};
	
	Timer timer = null;

	void startTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// A TimerTask runs on the Timer's own thread, so the view work is posted to the UI
				// thread.
				activity.runOnUiThread(progressTask);
			}
		};
		timer = new Timer();
		timer.schedule(task, 0, 500); // run twice a sec
	}

	/**
	 * Cancelling stops further ticks; before onCreate, timer is null and this does nothing.
	 */
	public void stopTimer() {
		if (timer != null)
			timer.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pause:
			boolean pause = activity.togglePause();
			Button pauseBtn = findViewById(R.id.btn_pause);
			// togglePause returns true when the conversion is now paused, so the button then
			// offers to continue.
			pauseBtn.setText(pause ? getContext().getResources().getString(R.string.str_continue) : getContext().getResources().getString(R.string.pause));
			break;
		case R.id.btn_cancel:
			confirmCancel();
			break;
		default:
			break;
		}
	}

	/**
	 * Dialog lifecycle onCreate method. All UI elements event listeners are added
	 * here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.progress_dialog);

		Button pauseBtn = findViewById(R.id.btn_pause);
		Button cancelBtn = findViewById(R.id.btn_cancel);
		
		pauseBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		// Back is consumed, and so is every key release, so only other key presses reach the
		// default handling.
		setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				if (event.getAction() == KeyEvent.ACTION_UP)
					return true;
				return false;
			}
		});
		this.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		
		// The banner is attached only when MediaUtil.isSoundSupported reports false.
		if (!MediaUtil.isSoundSupported()){
			MoPubView adView = findViewById(R.id.mediumAdView);
			AdManager.attachBanner(adView, activity);
		}

		// The timer starts last so that the first tick, which runs with no delay, finds the
		// inflated views.
		startTimer();
	}

}
