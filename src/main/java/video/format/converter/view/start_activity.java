/*
 * Home screen that loops a bundled background clip, checks storage permission before its buttons
 * act, and lets the user pick a media file through a companion file manager, the system picker or
 * other screens. A chosen path goes from onActivityResult to handleSelectedFile. That method
 * either opens the file at once or stores it in pendingFilePath and pendingRequestCode while an
 * interstitial ad shows; the ad listener then calls openPendingFile. openVideoFile reads metadata,
 * falling back to an ffprobe run, and openPlayer hands off to a player or cut screen and finishes
 * this activity. Feedback fields stored by setFeedbackFields are sent by a background GET once
 * account permissions are settled. The static helpers turn picker results into paths and build
 * MediaItem info for other screens.
 */
package video.format.converter.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivoro.AdManager;
import com.mivoro.FFmpeg;
import com.mivoro.InstallDialog;
import com.mivoro.PrivacyPolicy;
import com.video.converter.util.FileUtil;
import com.video.converter.util.MediaUtil;

import app.player.library.MediaItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import mp.format.video.converter.pro.R;

public class start_activity extends Activity implements View.OnClickListener {
    /**
     * Request codes that tell results apart in onActivityResult: browse is the companion file
     * manager, pick is the chooser used before KitKat, and document is the ACTION_OPEN_DOCUMENT
     * picker. They are boxed Integers, and comparing them with the int requestCode unboxes them,
     * so == compares values.
     */
    private static Integer browseRequestCode = 12321;
    private static Integer pickRequestCode = 12345;
    private static Integer documentRequestCode = 12346;
    /**
     * Minimum gap between file-manager install prompts. isInstallRequestDue multiplies it by 1000,
     * giving 86,400,000 ms, which still fits in an int.
     */
    private static int installRequestIntervalSec = 86400;
    Button moreButton;
    Button videoListButton;
    PopupWindow popupWindow;
    RelativeLayout outerLayout;
    Button mediaButton;
    Button browseButton;
    private PowerManager.WakeLock wakeLock;
    private SharedPreferences prefs = null;
    private AdManager bannerAd;
    private AdManager interstitialAd;
    /**
     * Package of the companion file manager: its enabled state is checked, its browser activity is
     * started by explicit class name, and it forms the store link in the install prompt.
     */
    String fileManagerPackage = "com.mivoro.FileManager";
    FastVideoView mainVideoView = null;
    /**
     * The three feedback fields are written by setFeedbackFields and read by sendFeedback. That
     * read may happen later, from the permission callback, so the values must outlive the call
     * that set them.
     */
    private String userEmail = "";
    private String feedbackTitle = "";
    private String feedbackMessage = "";
    /**
     * Set by handleSelectedFile just before an interstitial is shown and read by openPendingFile
     * from the ad callbacks. openPendingFile resets the code to 0 but leaves the path as it was.
     */
    private int pendingRequestCode = 0;
    private String pendingFilePath = "";

    /**
     * The message is rendered as HTML, so tags such as <b> and <font> in the rationale text take
     * effect. OK runs okListener and Cancel only closes the dialog.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage(Html.fromHtml(message)).setTitle("Hi User.").setPositiveButton("Ok", okListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * Sends a GET on a new thread with 3 s connect and read timeouts. Callers get nothing back:
     * the body is collected into response, and failures are only logged.
     */
    private void fetchUrl(final String urlString) {
        Thread thread = new Thread() {
            public void run() {
                URL url;
                HttpURLConnection conn = null;
                BufferedReader rd = null;
                StringBuffer response = new StringBuffer();
                InputStreamReader streamReader = null;
                InputStream inStream = null;
                String line;
                try {
                    url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    inStream = conn.getInputStream();
                    streamReader = new InputStreamReader(inStream);
                    rd = new BufferedReader(streamReader);
                    // readLine strips line terminators, so the collected body has its lines joined
                    // without separators.
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }
                } catch (MalformedURLException e2) {
                    Log.e("ERROR:", e2.getMessage(), e2);
                } catch (IOException e3) {
                    Log.e("ERROR:", e3.getMessage(), e3);
                } finally {
                    // a failing close skips the remaining cleanup steps
                    try {
                        if (rd != null) {
                            rd.close();
                        }
                        if (streamReader != null) {
                            streamReader.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (IOException e) {
                        Log.e("ERROR:", e.getMessage(), e);
                    }
                }
            }
        };
        thread.start();
    }


    /**
     * Returns true only when the permission is already granted. Otherwise it starts the request,
     * possibly through the rationale dialog, and returns false so the calling click handler stops;
     * the user must tap again after granting.
     */
    private boolean ensureStoragePermission() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
            return false;
        }
        return true;
    }

    /**
     * Polls every 200 ms on the main thread until the view has a MediaPlayer, then loops the clip.
     * onStart, onResume and the prepared listener all call this, so several poll chains can run at
     * once. Each chain stops rescheduling once a player is found, or once this screen is finishing.
     */
    private void startVideoPlayback() {
        // new Handler() binds to the looper of the calling thread. The lifecycle callbacks call
        // this on the main thread, so each poll and each rescheduled poll run on the UI thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                if (isFinishing()) return;
                if (mainVideoView == null) {
                    startVideoPlayback();
                }
                MediaPlayer mediaPlayer = mainVideoView.getMediaPlayer();
                if (mediaPlayer != null) {
                    // Looping is set on the underlying player, so the background clip repeats
                    // without any completion handling.
                    mediaPlayer.setLooping(true);
                    mainVideoView.start();
                } else {
                    // While the view has no player yet, it is nudged to resume and another check
                    // is queued 200 ms later.
                    mainVideoView.resumeVideo();
                    startVideoPlayback();
                }
            }
        };
        handler.postDelayed(runnable, 200);
    }


    /**
     * Builds the extras the next screen reads: resolution, size label and duration text, all taken
     * from the MediaItem. Audio files go to AudioPlayerActivity and everything else to
     * VideoCutActivity. finish() runs before startActivity, so this screen does not stay on the
     * back stack.
     */
    private void openPlayer(MediaItem videoInfo, String path, long duration, boolean fromFilemanager, boolean isAudio) {
        // formatSize runs before sizeLabel is read, so the label passed on is the value formatSize
        // leaves behind, not the raw byte count set in openVideoFile.
        videoInfo.formatSize();
        String resolution = videoInfo.resolution;
        String size = videoInfo.sizeLabel;
        String formattedDuration = videoInfo.formatDuration(duration);
        Intent intent = isAudio ? new Intent(start_activity.this, AudioPlayerActivity.class) : new Intent(start_activity.this, VideoCutActivity.class);
        intent.putExtra("videofilename", path);
        intent.putExtra("videoresolution", resolution);
        intent.putExtra("videosize", size);
        intent.putExtra("videoduration", formattedDuration);
        intent.putExtra("fromfilemanager", fromFilemanager);
        intent.putExtra("isfrommain", true);
        finish();
        startActivity(intent);
    }

    /**
     * Runs from the ad listener once the interstitial is dismissed or fails to load. The stored
     * code decides the flag: a browse result stored 12321, so fromFilemanager becomes true, while
     * a picker result stored 12345, so it becomes false.
     */
    private void openPendingFile() {
        boolean fromFilemanager = pendingRequestCode == browseRequestCode.intValue();
        openVideoFile(pendingFilePath, fromFilemanager);
        pendingRequestCode = 0;
    }

    /**
     * This both tests and consumes: it returns true at most once per interval and records the time
     * whenever it does. Example: last request at T; at T+90,000,000 ms the gap exceeds 86,400,000,
     * so it returns true and stores the new time; at T+1,000 it returns false. A stored 0 means no
     * request has been made yet, so it returns true.
     */
    private boolean isInstallRequestDue() {
        long timeNow = System.currentTimeMillis();
        long lastRequest = prefs.getLong("last_install_fm_request", 0);
        if ((lastRequest == 0) || timeNow - lastRequest > (installRequestIntervalSec * 1000)) {
            prefs.edit().putLong("last_install_fm_request", timeNow).apply();
            return true;
        }
        return false;
    }

    private boolean hasStoragePermission() {
        int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both permissions must be granted, because sendFeedback reads device accounts and the owner's
     * profile contact.
     */
    private boolean hasAccountPermissions() {
        int accountStatus = ContextCompat.checkSelfPermission(this, "android.permission.GET_ACCOUNTS");
        int contactStatus = ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS");
        return accountStatus == PackageManager.PERMISSION_GRANTED && contactStatus == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Deletes the file if it exists, then always removes any MediaStore video row whose DATA
     * column equals the path, even when the file was already gone. The return value reports only
     * whether the file existed beforehand, not whether the delete succeeded.
     */
    public static boolean deleteVideoFile(Context context, String srcPath) {
        boolean existed = false;
        File file = new File(srcPath);
        if (file.exists()) {
            file.delete();
            existed = true;
        }
        context.getContentResolver().delete(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{srcPath});
        return existed;
    }

    /**
     * ffprobe output is parsed into keys of the form section:field. Looking up key "A" with name
     * "width" searches "A:width". A missing entry returns "" rather than null, so callers can test
     * its length directly.
     */
    private String getMapValue(TreeMap<String, String> dataMap, String key, String name) {
        String searchString = key + ":" + name;
        if (dataMap.containsKey(searchString)) {
            return dataMap.get(searchString);
        }
        return "";
    }

    public void openFilePicker(String fileType) {
        Intent intent = new Intent();
        intent.setType("video/*");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            String PICK_DATA = "com.sec.android.app.myfiles.PICK_DATA";
            Intent chooserIntent;
            Intent customIntent = new Intent(PICK_DATA);
            customIntent.putExtra("CONTENT_TYPE", fileType);
            customIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (getPackageManager().resolveActivity(customIntent, 0) != null) {
                chooserIntent = Intent.createChooser(customIntent, "Open file");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
            } else {
                chooserIntent = Intent.createChooser(intent, "Select videos");
            }
            try {
                startActivityForResult(chooserIntent, pickRequestCode);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // ACTION_OPEN_DOCUMENT returns a document URI, which getSelectedFilePaths later
            // resolves to a path.
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(intent, documentRequestCode);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the system picker directly when the prompt is not due. Otherwise it shows the install
     * dialog; since isInstallRequestDue records the time, the dialog appears at most once per
     * interval.
     */
    private void promptFileManagerInstall() {
        if (!isInstallRequestDue()) {
            openFilePicker("");
        } else {
            new InstallDialog().show(this, new InstallDialog.InstallListener() {
                public void onResult(boolean shouldInstall) {
                    // Accepting opens the store listing and opens no picker. If no activity can
                    // show the listing, a toast appears and the picker opens instead, as it does
                    // when the user declines.
                    if (shouldInstall) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=" + fileManagerPackage));
                        try {
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(start_activity.this, R.string.str_cant_start_activity, Toast.LENGTH_LONG).show();
                            openFilePicker("");
                            return;
                        }
                    } else {
                        openFilePicker("");
                    }
                }
            });
        }
    }

    /**
     * When the companion app is enabled, its browser activity starts in the external storage root
     * with a BrowserType extra. The chosen path comes back under browseRequestCode in the
     * "FileName" extra. When it is not enabled, the install prompt flow runs instead.
     */
    private void launchFileManager() {
        PackageManager pm = getPackageManager();
        boolean packageEnabled = MediaUtil.isPackageEnabled(fileManagerPackage, pm);
        if (!packageEnabled) {
            promptFileManagerInstall();
        } else {
            try {
                Intent fileManagerIntent = new Intent("android.intent.action.MAIN");
                fileManagerIntent.setClassName(fileManagerPackage, fileManagerPackage + ".BrowserActivity");
                fileManagerIntent.putExtra("BrowserType", 1005);
                fileManagerIntent.putExtra("FileName", Environment.getExternalStorageDirectory().getAbsolutePath());
                startActivityForResult(fileManagerIntent, browseRequestCode.intValue());
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Could not find File Manager. " + e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * When the rationale should be shown, the request waits for OK in the dialog, and Cancel drops
     * it. Request code 15 is matched in onRequestPermissionsResult, which only logs the outcome.
     */
    private void requestStoragePermission() {
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (showRationale) {
            showMessageDialog("We need access to <b><font color='RED'>Write External Storage</font></b> permission in order to read your video files and store them back onto your device. <p>Please enable this permission in App Settings.</p>", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(start_activity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 15);
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 15);
        }
    }

    /**
     * Code 16 leads onRequestPermissionsResult to call sendFeedback whatever the user chose.
     */
    private void requestAccountPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS"}, 16);
    }

    /**
     * Gathers the sender address from the first account whose name matches the email pattern, with
     * ";" appended, and the owner's name from the profile. It then percent-encodes six fields into
     * a query string and sends it through fetchUrl.
     */
    private void sendFeedback() {
        String appName = MediaUtil.getAppName(this);
        String fromEmail = "", name = "";

        AccountManager accountManager = AccountManager.get(this);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();

        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                fromEmail = account.name + ";";
                break;
            }
        }

        // A profile with no rows makes getString throw CursorIndexOutOfBoundsException, and a
        // missing permission throws SecurityException. Both are caught and leave name as "".
        try (Cursor c = getApplication().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        } catch (CursorIndexOutOfBoundsException e) {
            // skip retrieving name
        } catch (SecurityException se) {
            // skip retrieving name
        }
        if (name.isEmpty() && !fromEmail.isEmpty()) {
            String[] parts = fromEmail.split("@");
            if (parts.length > 0
                    && parts[0] != null) {
                name = parts[0];
            } else {
                name = "Unknown";
            }
        }

        String encodedUrl = "";
        try {
            // Each key and value is form-encoded, so spaces become "+" and any "&" or "=" inside
            // the message cannot break the query string.
            encodedUrl = URLEncoder.encode("from", "UTF-8") + "=" + URLEncoder.encode(fromEmail, "UTF-8");
            encodedUrl += "&" + URLEncoder.encode("app", "UTF-8") + "=" + URLEncoder.encode(appName, "UTF-8");
            encodedUrl += "&" + URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(name, "UTF-8");
            encodedUrl += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(userEmail, "UTF-8");
            encodedUrl += "&" + URLEncoder.encode("title", "UTF-8") + "=" + URLEncoder.encode(feedbackTitle, "UTF-8");
            encodedUrl += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(feedbackMessage, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        // The request runs off the main thread; network calls on the main thread throw
        // NetworkOnMainThreadException.
        fetchUrl("https://www.appmaker.example/webservices/feedback.php?" + encodedUrl);
    }

    /**
     * Public entry point for sending feedback. The fields are stored first because the send may
     * happen only after the permission dialog is answered.
     */
    public void setFeedbackFields(String email, String title, String message) {
        userEmail = email;
        feedbackTitle = title;
        feedbackMessage = message.trim();
        feedbackMessage = feedbackMessage.replaceAll("(?<!\\s)[\\n\\r]\\s*$", "");
        // With both permissions already granted, feedback is sent now. Otherwise a request is
        // made, and case 16 of onRequestPermissionsResult sends it once the user answers.
        if (hasAccountPermissions()) {
            sendFeedback();
        } else {
            requestAccountPermissions();
        }
    }

    /**
     * Returns quietly when the view was not found. After setting the path, a running playback is
     * stopped, so the clip starts only through startVideoPlayback.
     */
    private void setVideoSourcePath(String resourcePath) {
        if (mainVideoView == null) {
            return;
        }
        mainVideoView.setVideoPath(resourcePath);
        if (mainVideoView.isPlaying()) {
            mainVideoView.stopVideo();
        }
    }

    /**
     * When ads apply and an interstitial exists, the path is stored and opened only from the
     * listener's dismissed or failed callback. In every other case it opens immediately. The
     * stored code records which source the path came from.
     */
    private void handleSelectedFile(String filePath, boolean fromFileManager) {
        AdManager inAd = interstitialAd;
        boolean adFree = AdManager.isAdFree();
        if (adFree == false && inAd != null) {
            pendingRequestCode = fromFileManager ? browseRequestCode.intValue() : pickRequestCode.intValue();
            pendingFilePath = filePath;
            inAd.showAd();
        } else {
            openVideoFile(filePath, fromFileManager);
        }
    }

    /**
     * Returns without feedback for a null or empty path, a missing file or a directory. Audio is
     * decided from the file extension alone. Read failures show a toast and keep the user on this
     * screen.
     */
    public void openVideoFile(String srcPath, boolean fromFileManager) {
        if (srcPath == null || srcPath.isEmpty()) {
            return;
        }
        final File selectedFile = new File(srcPath);
        long fileDuration = 0;
        if (!selectedFile.exists() || selectedFile.isDirectory()) {
            return;
        }

        boolean isAudio = false;
        String extension = FileUtil.getExtension(srcPath);
        if (FileUtil.isAudioFile(extension)) {
            isAudio = true;
        }

        MediaItem item = new MediaItem();
        item.fileName = srcPath;
        FileInputStream fis;
        FileDescriptor mFD;
        try {
            fis = new FileInputStream(selectedFile);
            mFD = fis.getFD();
            fileDuration = readMediaMetadata(item, mFD);
            // sizeLabel starts as the raw byte count in decimal, for example "1048576"; openPlayer
            // calls formatSize before reading it.
            item.sizeLabel = String.format("%d", selectedFile.length());
            fis.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "FileNotFOund Exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(start_activity.class.getSimpleName(), "FileNotFound Exception : " + e.getMessage());
            return;
        } catch (IOException e) {
            Toast.makeText(this, "IOException Exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(start_activity.class.getSimpleName(), "IOException : " + e.getMessage());
            return;
        }
        openPlayer(item, srcPath, fileDuration, fromFileManager, isAudio);
    }

    /**
     * Sets resolution to width x height, for example "1920x1080", and returns the duration in
     * milliseconds. A missing duration reaches Long.parseLong as null, which throws
     * NumberFormatException, so the duration becomes 0.
     */
    long readMediaMetadata(MediaItem videoInfo, java.io.FileDescriptor mFD) {
        long videoDuration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mFD);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                videoDuration = Long.parseLong(duration);
            } catch (NumberFormatException nfe) {
                // skip reading duration
                videoDuration = 0;
            }
            videoInfo.resolution = String.format("%sx%s", width, height);
        } catch (IllegalArgumentException iae) {
            Toast.makeText(this, R.string.str_cant_read_file, Toast.LENGTH_LONG).show();
            Log.e(start_activity.class.getSimpleName(), "Argument Exception thrown : " + iae.getMessage());
        } catch (RuntimeException re) {
            Log.e(start_activity.class.getSimpleName(), "Runtime Exception thrown : " + re.getMessage());
            videoDuration = probeDuration(videoInfo);
        } finally {
            try {
                // release is declared to throw IOException, so it needs its own catch inside
                // finally.
                retriever.release();
            } catch (IOException e) {
                // ignore
            }
        }
        return videoDuration;
    }

    /**
     * Runs ffprobe into a cache file and parses the output into a TreeMap keyed section:field. The
     * scan takes the section of any codec_type entry equal to "video", and in key order the last
     * match wins. It takes the section holding nb_streams as the format section.
     */
    long probeDuration(MediaItem videoInfo) {
        FFmpeg ffmpeg = new FFmpeg();

        String outputFilename = getApplicationContext().getCacheDir() + File.separator + "ffprobe_output.txt";
        // The output path is set before the probe runs and before parseIniFile reads the results.
        FFmpeg.setOutputPath(outputFilename);
        ffmpeg.runFfprobeWithReplacements("-hide_banner -show_format -show_streams SOURCE ", videoInfo.fileName, "");
        TreeMap<String, String> dataMap = ffmpeg.parseIniFile();

        String videoStream = "";
        String formatSection = "";
        // find the stream and then get the required ones.
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            if (key.contains("codec_type")) {
                // The section name is everything before the first ':' in the key.
                String streamName = key.substring(0, key.indexOf(':'));
                String value = entry.getValue();
                if (value.equals("video")) {
                    videoStream = streamName;
                }
            } else if (key.contains("nb_streams")) {
                formatSection = key.substring(0, key.indexOf(':'));
            }
        }

        String width = getMapValue(dataMap, videoStream, "width");
        String height = getMapValue(dataMap, videoStream, "height");
        // if we got width and height
        if (width.length() > 1
                && height.length() > 1) {
            videoInfo.resolution = String.format("%sx%s", width, height);
        }

        long videoDuration = 0;
        String durationText = getMapValue(dataMap, formatSection, "duration");
        if (durationText != null && !durationText.isEmpty() && !durationText.equalsIgnoreCase("N/A")) {
            // ffprobe reports duration in seconds as a decimal. For example, "12.5" becomes 12500
            // ms, while "N/A" or a missing entry leaves 0.
            videoDuration = (long)(1000 * Float.parseFloat(durationText));
        }

        return videoDuration;
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick does nothing. For both picker codes only the
     * first returned path is used, and the path is opened as not coming from the file manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String filePath = "Nothing";
        if (resultCode == Activity.RESULT_OK) {
            // Check which request we're responding to
            if (requestCode == pickRequestCode || requestCode == documentRequestCode) {
                List<String> selectedFiles = getSelectedFilePaths(this, data);
                if (selectedFiles.size() > 0) {
                    filePath = selectedFiles.get(0);
                }

                if (filePath != null && !filePath.isEmpty()) {
                    handleSelectedFile(filePath, false);
                } else {
                    Toast.makeText(this, R.string.str_file_selection_issue, Toast.LENGTH_LONG).show();
                }

            }
            // The file manager returns its path in the "FileName" extra. A result without extras
            // passes "" along, which openVideoFile then ignores.
            if (requestCode == browseRequestCode) {
                Bundle extras = data.getExtras();
                filePath = "";
                if (extras != null) {
                    filePath = extras.getString("FileName");
                }
                Log.e("TESTER", "RESULT = " + filePath);
                handleSelectedFile(filePath, true);
            }
        }
    }

    /**
     * This method returns one or more file paths from an Intent result.
     */
    public static List<String> getSelectedFilePaths(Context context, Intent data) {
        // From API 21 a multi-selection arrives as ClipData, which takes precedence over getData;
        // an item whose path cannot be resolved adds null. In the single-selection path, a URI
        // that resolves to no file path falls back to the URI's own path. On SecurityException or
        // NullPointerException a toast appears and the URI path is added when a URI exists, so the
        // list can come back empty.
        List<String> result = new ArrayList<>();
        boolean processPossibleSingleSelection = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                processPossibleSingleSelection = false;
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    String filePath = MediaUtil.getFilePathFromUri(context, uri);
                    result.add(filePath);
                }
            }
        }

        if (processPossibleSingleSelection) {
            Uri uri = data.getData();
            String filePath = null;
            try {
                filePath = MediaUtil.getFilePathFromUri(context, uri);
                if (filePath == null) {
                    filePath = uri.getPath();
                }
                result.add(filePath);
            } catch (SecurityException se) {
                Toast.makeText(context, R.string.str_cant_read_file, Toast.LENGTH_LONG).show();
                Log.e(start_activity.class.getSimpleName(), "Security Exception : " + se.getMessage());
                if (uri != null) {
                    result.add(uri.getPath());
                }
            } catch (NullPointerException ne) {
                Toast.makeText(context, R.string.str_cant_read_file, Toast.LENGTH_LONG).show();
                Log.e(start_activity.class.getSimpleName(), "Null Pointer Exception : " + ne.getMessage());
                if (uri != null) {
                    result.add(uri.getPath());
                }
            }
        }

        return result;
    }

    /**
     * Static counterpart of openVideoFile for other screens, without the ffprobe fallback. It
     * returns null for a bad path or an unopenable file. If the retriever fails, sizeLabel and
     * resolution stay unset, but fileName and a zero duration are still filled. The formatted
     * duration text is stored in the mimeType field.
     */
    public static MediaItem readVideoInfo(Context context, String srcPath) {
        if (srcPath == null || srcPath.isEmpty()) {
            return null;
        }
        final File file = new File(srcPath);
        if (!file.exists() || file.isDirectory()) {
            return null;
        }
        FileDescriptor mFD = null;
        java.io.FileInputStream fis = null;
        try {
            fis = new java.io.FileInputStream(file);
            mFD = fis.getFD();
        } catch (FileNotFoundException e) {
            Log.e(start_activity.class.getSimpleName(), "FileNotFound Exception : " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(start_activity.class.getSimpleName(), "IOException : " + e.getMessage());
            return null;
        }
        MediaItem videoInfo = new MediaItem();
        long videoDuration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mFD);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                videoDuration = Long.parseLong(duration);
            } catch (NumberFormatException nfe) {
                // skip reading duration
                videoDuration = 0;
            }
            videoInfo.sizeLabel = String.format("%d", file.length());
            videoInfo.resolution = String.format("%sx%s", width, height);
        } catch (IllegalArgumentException iae) {
            Log.e(start_activity.class.getSimpleName(), "Argument Exception thrown : " + iae.getMessage());
        } catch (RuntimeException re) {
            Log.e(start_activity.class.getSimpleName(), "Runtime Exception thrown : " + re.getMessage());
        } finally {
            try {
                retriever.release();
                fis.close();
            } catch (java.io.IOException ie) {
                // ignore
            }
        }
        videoInfo.fileName = srcPath;
        videoInfo.mimeType = videoInfo.formatDuration(videoDuration);
        videoInfo.formatSize();
        return videoInfo;
    }

    /**
     * Handles the four popup rows, and each dismisses the popup. popupWindow is set by the time
     * any row is clicked, because the rows exist only inside a popup built by the more button.
     * Share and privacy finish this screen before starting the next.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llSetting:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "Try this awesome application " + MediaUtil.getAppName(this) + ". Click the link to download now https://play.google.com/store/apps/details?id="
                        + getPackageName());
                finish();
                startActivity(Intent.createChooser(intent, "Share using"));
                popupWindow.dismiss();
                break;
            case R.id.llPrivacy:
                popupWindow.dismiss();
                Intent intentView = new Intent(this, PrivacyPolicy.class);
                finish();
                startActivity(intentView);
                break;
            case R.id.llMore:
                popupWindow.dismiss();
                new MoreAppsDialog().init(this, true);
                break;
            case R.id.llRate:
                popupWindow.dismiss();
                AppRater.showIfDue(this, true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        // prefs must be set before anything reaches isInstallRequestDue, including the
        // launchFileManager call below when the gotofilemanager extra is present.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Runtime permission requests exist only from Android M; earlier versions grant
        // permissions at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            requestStoragePermission();
        }

        // When this check is true, the ad container is hidden and no ads are created.
        // interstitialAd then stays null, so handleSelectedFile opens files at once and onDestroy
        // skips ad cleanup.
        if (MediaUtil.isSoundSupported()) {
            ViewGroup adHolder = findViewById(R.id.adView);
            adHolder.setEnabled(false);
            adHolder.setVisibility(View.GONE);
        } else {
            bannerAd = AdManager.createBanner(R.id.adView, this);
            interstitialAd = AdManager.createInterstitial(this);
            AdManager.initAudienceNetwork(this);
            // onAdLoaded does nothing here. A parked file opens only after the ad is dismissed or
            // fails to load, so both callbacks must call openPendingFile.
            interstitialAd.setListener(new AdManager.AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailed(int errorCode, String errorMessage) {
                    Log.e("start_activity", "onAdFailedToLoad[" + errorCode + "] = " + errorMessage);
                    openPendingFile();
                }

                @Override
                public void onAdDismissed() {
                    openPendingFile();
                }
            });
        }

        AppRater.showIfDue(this, false);
        wakeLock = MediaUtil.createWakeLock(this);
        FileUtil.createFolderIfMissing(this);

        browseButton = findViewById(R.id.button_browse);
        mediaButton = findViewById(R.id.button_media);
        videoListButton = findViewById(R.id.button2);
        // Each main button checks storage permission first. The list and media buttons finish this
        // screen before starting the next, and browse goes through launchFileManager.
        videoListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ensureStoragePermission()) {
                    return;
                }
                Intent intent = new Intent(start_activity.this, VideoListActivity.class);
                finish();
                startActivity(intent);
            }
        });

        browseButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (!ensureStoragePermission()) {
                    return;
                }
                launchFileManager();
            }
        });

        mediaButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (!ensureStoragePermission()) {
                    return;
                }
                Intent intent = new Intent(start_activity.this, SelectVideoActivity.class);
                finish();
                startActivity(intent);
            }
        });

        outerLayout = findViewById(R.id.rel_outer);
        moreButton = findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap and kept in the field so onClick can dismiss
                // it. The background drawable lets outside touches dismiss the focusable popup.
                popupWindow = new PopupWindow(start_activity.this);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                View customView = getLayoutInflater().inflate(R.layout.popup_window, null);
                popupWindow.setContentView(customView);
                LinearLayout llSetting = customView.findViewById(R.id.llSetting);
                LinearLayout llRate = customView.findViewById(R.id.llRate);
                LinearLayout llMore = customView.findViewById(R.id.llMore);
                LinearLayout llPrivacy = customView.findViewById(R.id.llPrivacy);
                llSetting.setOnClickListener(start_activity.this);
                llRate.setOnClickListener(start_activity.this);
                llMore.setOnClickListener(start_activity.this);
                llPrivacy.setOnClickListener(start_activity.this);
                popupWindow.setFocusable(true);
                popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAsDropDown(v, 0, 20);
            }
        });

        mainVideoView = findViewById(R.id.mainVideoView);
        // android.resource URIs address a raw resource by package and resource id.
        String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.background;
        setVideoSourcePath(videoPath);
        Bundle params = getIntent().getExtras();
        boolean autoOpenExplorer = false;
        if (params != null) {
            autoOpenExplorer = params.getBoolean("gotofilemanager", false);
        }
        // When launched with gotofilemanager, the file manager opens at once and no prepared
        // listener is set. onStart and onResume still start polling for playback.
        if (autoOpenExplorer) {
            launchFileManager();
        } else {
            mainVideoView.setOnPreparedListener(() -> {
                startVideoPlayback();
            });
        }

        AppPromo promo = new AppPromo();
        promo.onAppLaunch(this);
    }

    /**
     * bannerAd and interstitialAd are created together in onCreate, so checking one guards both.
     */
    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroyAds();
            bannerAd.destroyAds();
        }
        super.onDestroy();
    }

    /**
     * Pausing releases the wake lock that onResume acquired, keeping the acquire and release calls
     * paired.
     */
    @Override
    protected void onPause() {
        if (mainVideoView != null && mainVideoView.isPlaying()) {
            mainVideoView.pause();
        }
        MediaUtil.releaseWakeLock(wakeLock);
        super.onPause();
    }

    /**
     * Case 16 calls sendFeedback even when access is denied; its profile query catches
     * SecurityException and leaves the name empty. Case 15 only logs the result, so after granting
     * the user must tap the button again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 16:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Log.e("value", "Permission Granted, Now you can get user information.");
                    }
                } else {
                    Log.e("value", "Permission Denied, You cannot get user information.");
                }
                sendFeedback();
                break;
            case 15:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can use local drive .");
                } else {
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }
                break;
        }
    }

    /**
     * The wake lock is acquired here and released in onPause. On a normal start, this call and the
     * one in onStart begin two separate poll chains.
     */
    @Override
    protected void onResume() {
        MediaUtil.acquireWakeLock(wakeLock, 1000);
        super.onResume();
        startVideoPlayback();
    }

    @Override
    public void onStart() {
        super.onStart();
        startVideoPlayback();
    }

    /**
     * Stopping the clip here means that when the screen returns, playback restarts through the
     * polling started in onStart and onResume.
     */
    @Override
    public void onStop() {
        if (mainVideoView != null) {
            mainVideoView.stopVideo();
        }
        super.onStop();
    }
}
