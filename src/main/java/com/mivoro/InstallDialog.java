/*
 * Shows a custom dialog that offers an install choice and reports the answer to an
 * InstallListener. A "later" tap dismisses the dialog at once and reports false. A yes, from the
 * install button or a finished touch on the heart image, plays a 1.5 s heart animation. 1.6 s
 * after the first yes, the dialog is dismissed and true is reported. show must run first, because
 * buildDialog and the choice handlers use the activity, listener and dialog it sets.
 */
package com.mivoro;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import mp.format.video.converter.pro.R;

public class InstallDialog
{
    private Activity   activity  = null;
    private Dialog     dialog    = null;
    private InstallListener listener = null;

    /**
     * Set by the first yes, so later yes taps replay the animation without scheduling a second
     * dismissal or a second true result.
     */
    private boolean   heartShown = false;
    private ImageView heartView  = null;
    /**
     * Main-thread handler holding the pending true result; a "later" choice clears it.
     */
    private Handler   handler    = null;

    public interface InstallListener {
        void onResult(boolean yesNo);
    }

    public void show(Activity act, InstallListener listener) {
        this.activity = act;
        this.listener = listener;
        this.buildDialog(act);
    }

    public void buildDialog(Activity context) {
        String packageName = activity.getPackageName();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.install_file_manager);

        try {
            dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(activity.getResources().getColor(R.color.light_blue))
            );
        }
        // The dialog window may be missing: keep the default background then
        catch (NullPointerException e) {}
        Button okay = dialog.findViewById(R.id.btn_install);
        okay.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v)
            {
                onInstallChoice(true);
            }
        });
        Button later = dialog.findViewById(R.id.btn_dismiss);
        later.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onInstallChoice(false);
            }
        }
        );
        heartView = dialog.findViewById(R.id.iv_heart);
        // Consumes every touch on the heart by returning true, and counts only the finger lift as
        // a yes.
        heartView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP) {
                    onInstallChoice(true);
                }
                return true;
            }
        });

        // The message is HTML markup stored in resources and rendered through Html.fromHtml.
        String html = dialog
            .getContext()
            .getResources()
            .getString(R.string.str_install_filemanager);
        TextView shareThisApp = dialog.findViewById(R.id.tv_share_this_app);
        shareThisApp.setText(Html.fromHtml(html));
        dialog.show();
    }

    private void onInstallChoice(boolean installChoice) {
        if (installChoice) {
            // Show animation, but do not hide dialog window yet
            playHeartAnimation();
        } else {
            // dismiss this dialog immediately, and drop a "yes" that is still waiting
            dialog.dismiss();
            // Removing all callbacks drops a pending true result. So a yes followed by "later"
            // within 1.6 s reports only false.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (listener != null) {
                // callback to current activity: do NOT install FileMgr
                listener.onResult(installChoice);
            }
        }
    }

    private void playHeartAnimation() {
        heartView.setVisibility(View.VISIBLE);
        // Both heart layers are made visible and the heart is brought to the front, so it draws
        // over the dialog content while animating.
        View heartBackFrame = dialog.findViewById(R.id.iv_heart1);
        heartBackFrame.setVisibility(View.VISIBLE);
        heartView.bringToFront();
        FrameLayout frameLayout = dialog.findViewById(R.id.fl_share_me);
        frameLayout.invalidate();

        // 1. Initialize ObjectAnimators with View object, propertyName
        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(heartView, "scaleX", 0.0f, 2.0f);
        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(heartView, "scaleY", 0.0f, 2.0f);
        ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(heartView, "alpha", 1.0f, 0.0f);

        // 2. Specify duration for each animation
        scaleXAnimation.setDuration(1500);
        scaleYAnimation.setDuration(1500);
        fadeOutAnimation.setDuration(1500);

        // 3. Setup AnimatorSet to play all animations simultaneously
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet
            .play(scaleXAnimation)
            .with(scaleYAnimation)
            .with(fadeOutAnimation);

        // 4. Start the animation
        animatorSet.start();
        if (heartShown) {
            return;
        }
        heartShown = true;
        handler = new Handler(Looper.getMainLooper());
        final Runnable r = new Runnable()
        {
            public void run()
            {
                // dismiss this dialog
                dialog.dismiss();
                if (listener != null) {
                    // callback to current activity: DO install FileMgr
                    listener.onResult(true);
                }
            }
        };
        // 1000 * 1.6 gives 1600 ms, 100 ms after the 1500 ms animation ends, so the dialog closes
        // once the heart has faded.
        handler.postDelayed(r, ((int) (1000 * 1.6)));
    }
}
