/*
 * Plays a media address typed into, or shared to, the uri field using FFmpegMediaPlayer drawn on a
 * SurfaceView. onCreate fills the field, wires the Go button and the surface callback, and creates
 * the player last with its prepared and error listeners. The surface callback only stores the
 * Surface, which the next Go click hands to the player before prepareAsync. onDestroy calls t()
 * and then k() on the player.
 */
package com.mivoro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import mp.format.video.converter.pro.R;

import wseemann.media.FFmpegMediaPlayer;

public class VideoPlayerActivity extends androidx.fragment.app.FragmentActivity {
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private FFmpegMediaPlayer mediaPlayer;

    /**
     * Passed to p() in onCreate; its a() calls r() on whichever player instance it receives.
     */
    private FFmpegMediaPlayer.f preparedListener = new FFmpegMediaPlayer.f() {
        @Override
        public void a(FFmpegMediaPlayer mp) {
            mp.r();
        }
    };

    /**
     * Passed to o() in onCreate; it logs only the what code, ignores extra, and returns true.
     */
    private FFmpegMediaPlayer.d_2 errorListener = new FFmpegMediaPlayer.d_2() {
        @Override
        public boolean a(FFmpegMediaPlayer mp, int what, int extra) {
            Log.d(VideoPlayerActivity.class.getName(), "Error: " + what);
            return true;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while this window is visible; the flag is added before
        // super.onCreate and setContentView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player_2);

        final  EditText uri = findViewById(R.id.uri);

        uri.setText("https://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_640x360.m4v");

        Intent mStartingIntent = this.getIntent();
        Uri sharedUri = mStartingIntent.getData();
        
        // A text extra, when present, overrides the intent data because it is assigned to
        // sharedUri afterwards.
        if (mStartingIntent.getExtras() != null) {
            if(mStartingIntent.getExtras().getCharSequence("android.intent.extra.TEXT") != null){
                String shareLink = mStartingIntent.getExtras().getCharSequence("android.intent.extra.TEXT").toString();
                sharedUri = Uri.parse(shareLink);
            }
        }
        
        if (sharedUri != null) {
            try {
                // URLDecoder turns percent-encoded sequences into characters and plus signs into
                // spaces; UTF-8 is always supported, so the empty catch is never reached.
                uri.setText(URLDecoder.decode(sharedUri.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        // Later getIntent() calls on this activity return null.
        setIntent(null);

        Button goButton = findViewById(R.id.go_button);
        goButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)  {
                uri.setError(null);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(uri.getWindowToken(), 0);

                if (uri.getText().toString().equals("")) {
                    uri.setError(getString(R.string.uri_error));
                    return;
                }

                String uriString = uri.getText().toString();

                // The player gets l(), then m() with the address, then q() with the Surface only
                // if surfaceCreated has already run, and finally prepareAsync; an IOException is
                // printed and the click does nothing more.
                try {
                    mediaPlayer.l();
                    mediaPlayer.m(uriString);
                    if (surface != null) {
                        mediaPlayer.q(surface);
                    }
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        surfaceView = findViewById(R.id.surfaceview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.v("TAG","surfaceChanged format=" + format + ", width=" + width + ", height=" + height);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Stored for the next Go click; a player that is already prepared does not receive
                // this Surface here.
                surface = holder.getSurface();

                final  EditText uri = findViewById(R.id.uri);
                uri.setError(null);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(uri.getWindowToken(), 0);

                if (uri.getText().toString().equals("")) {
                    uri.setError(getString(R.string.uri_error));
                    return;
                }

                uri.getText().toString();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.v("TAG","surfaceDestroyed");
            }
        });

        // Clicks and surface callbacks arrive only after onCreate returns, so the player and its
        // listeners are in place before any of them can use mediaPlayer.
        mediaPlayer = new FFmpegMediaPlayer();
        mediaPlayer.p(preparedListener);
        mediaPlayer.o(errorListener);
        mediaPlayer.t();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers an onDestroy reached before the player was assigned.
        if (mediaPlayer != null) {
            mediaPlayer.t();
            mediaPlayer.k();
        }
    }

}
