/*
 * Static helpers for the media store, URI-to-path resolution, short sounds and wake locks.
 * getAudioList, queryMediaItems and appendMediaItems query the MediaStore audio or video table,
 * and the first two can then add files from the output folder built from FileUtil.getTargetPath
 * and the folder_name resource. getFilePathFromUri dispatches on document, content and file URIs,
 * using queryDataPath and queryDisplayName for provider lookups. playSoundForced replaces and
 * releases the shared static mediaPlayer that stopSound stops, and playFeedbackSound prefers
 * SoundManager once it is loaded.
 */
package com.video.converter.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;

import app.player.library.MediaItem;
import app.player.library.TrackInfo;

import com.mivoro.SoundManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mp.format.video.converter.pro.R;

import video.format.converter.view.start_activity;

public class MediaUtil {
   /**
    * Null until playSoundForced first creates a player; stopSound checks for that.
    */
   static MediaPlayer mediaPlayer;

   public MediaUtil() {
   }

   public static void acquireWakeLock(PowerManager.WakeLock wakeLock, long delay) {
      if (wakeLock != null) {
         // The timeout is in milliseconds, after which the lock releases itself; a null lock, as
         // createWakeLock can return, is ignored.
         wakeLock.acquire(delay);
      }

   }

   public static PowerManager.WakeLock createWakeLock(Context context) {
      PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      if (powerManager == null) {
         return null;
      } else {
         // SCREEN_DIM_WAKE_LOCK keeps the screen on at low brightness; the lock is created here
         // but not acquired.
         return powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MP4VideoConverter:MyTag");
      }
   }

   private static void deleteVideoFromMediaStore(Context context, String path) {
      Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      ContentResolver resolver = context.getContentResolver();
      // Only rows whose _data equals path exactly are removed; the file itself is not touched.
      resolver.delete(uri, "_data=?", new String[]{path});
   }

   public static String getAppName(Context context) {
      return getAppNameWithSuffix(context, true);
   }

   public static String getAppNameWithSuffix(Context context, boolean suffix) {
      String app_name = context.getResources().getString(R.string.app_name);
      if (suffix) {
         String app_name_post = context.getResources().getString(R.string.app_name_post);
         // The suffix is appended with no separator.
         return app_name + app_name_post;
      } else {
         return app_name;
      }
   }

   // Audio tracks from the media store plus audio files found in the app's output folder.
   public static ArrayList getAudioList(Context context) {
      ArrayList<TrackInfo> audios = new ArrayList();

      Cursor c;
      ContentResolver resolver = context.getContentResolver();
      Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      try {
         // All columns are fetched, sorted by title; a null cursor or a RuntimeException, such as
         // a SecurityException without storage permission, gives the empty list.
         c = resolver.query(contentUri, null, null, null, "title ASC");
         if (c == null) {
            return audios;
         }
      } catch (RuntimeException exception) {
         return audios;
      }

      if (c.getCount() > 0) {
         while(c.moveToNext()) {
            String file = c.getString(c.getColumnIndex("_data"));
            String extension = FileUtil.getExtensionLower(file);
            // Audio rows are filtered again by extension, so for example an ".ogg" row from the
            // audio table is dropped because ".ogg" is only in the video list.
            if (FileUtil.isAudioFile(extension)) {
               String title = c.getString(c.getColumnIndex("title"));
               String album = c.getString(c.getColumnIndex("album"));
               String artist = c.getString(c.getColumnIndex("artist"));
               audios.add(new TrackInfo(file, title, album, artist));
            }
         }
      }

      c.close();
      String folder_name = context.getResources().getString(R.string.folder_name);
      String folderPath = FileUtil.getTargetPath(context) + folder_name + "/";
      if (!folderPath.isEmpty()) {
         File folder = new File(folderPath);
         if (folder.exists()) {
            // Folder files come after the media store tracks, in listFiles order, with the file
            // name as title, an empty album and a fixed artist string.
            File[] files = folder.listFiles();

            for(int x = 0; x < files.length; ++x) {
               File file = files[x];
               String extension = FileUtil.getExtension(file.getAbsolutePath());
               // Directories and names already present according to containsPath are skipped.
               if (FileUtil.isAudioFile(extension) && !file.isDirectory() && !containsPath(audios, file.getAbsolutePath())) {
                  audios.add(new TrackInfo(file.getAbsolutePath(), file.getName(), "", "MP4 Video Converter"));
               }
            }
         }
      }

      return audios;
   }

   // Type 2 queries audio, anything else video; stale media store entries are removed.
   public static ArrayList queryMediaItems(Context context, int mediaType, ArrayList mediaItems, String pathFilter, boolean matchCustom) {
      String selection = null;
      String[] selectionArgs = null;

      Cursor c;
      try {
         Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
         Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
         Uri deleteUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
         if (pathFilter != null && !pathFilter.isEmpty()) {
            // A non-empty filter becomes a substring match on the path, e.g. "Movies" selects
            // "/sdcard/Movies/a.mp4"; % and _ inside the filter act as LIKE wildcards.
            selection = "_data like ? ";
            selectionArgs = new String[]{"%" + pathFilter + "%"};
         }

         // Rows come highest _id first; the audio projection adds title, album and artist, the
         // video one adds resolution.
         if (mediaType == 2) {
            c = context.getContentResolver().query(audioUri, new String[]{MediaStore.Video.Media._ID, "_data", MediaStore.Video.Media._ID, "_display_name", "duration", "date_added", "_size", "title", "album", "artist"}, selection, selectionArgs, " _id DESC");
         } else {
            c = context.getContentResolver().query(videoUri, new String[]{MediaStore.Video.Media._ID, "_data", MediaStore.Video.Media._ID, "_display_name", "duration", "date_added", "_size", "resolution"}, selection, selectionArgs, " _id DESC");
         }

         if (c == null) {
            // On a null cursor or a provider RuntimeException the given list is returned
            // unchanged.
            return mediaItems;
         }
      } catch (RuntimeException exception) {
         return mediaItems;
      }

      int count = c.getCount();
      // Absolute paths added during this call, compared ignoring case, so a file is added once
      // even if it appears in several rows or again in the folder scan; items already in
      // mediaItems are not checked.
      List<String> pathList = new ArrayList();
      if (count > 0) {
         for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            String path = c.getString(c.getColumnIndex("_data"));
            File f = new File(path);
            if (!f.exists()) {
               // A row whose file no longer exists is removed from the video table and not added.
               deleteVideoFromMediaStore(context, path);
            } else if (!containsPathIgnoreCase(pathList, f.getAbsolutePath())) {
               Uri uri = Uri.withAppendedPath(mediaType == 2 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CursorUtil.getIdAsString(c));
               String title = c.getString(c.getColumnIndexOrThrow("_display_name"));
               String duration = CursorUtil.getDurationText(c, "duration");
               String size = c.getString(c.getColumnIndex("_size"));
               long date = c.getLong(c.getColumnIndex("date_added"));
               String resolution;
               if (mediaType != 2) {
                  resolution = c.getString(c.getColumnIndex("resolution"));
               } else {
                  // Audio items always get resolution "0x0" because the audio projection has no
                  // resolution column.
                  resolution = "0x0";
               }

               pathList.add(f.getAbsolutePath());
               mediaItems.add(new MediaItem(title, uri, path, duration, size, resolution, date));
            }
         }
      }
      c.close();

      // Adds files from the output folder: audio files when mediaType is 2, every other
      // non-directory file otherwise.
      if (matchCustom) {
         String folder_name = context.getResources().getString(R.string.folder_name);
         String folderPath = FileUtil.getTargetPath(context) + folder_name + "/";
         if (!folderPath.isEmpty()) {
            File folder = new File(folderPath);
            if (folder.exists()) {
               File[] files = folder.listFiles();

               for(int x = 0; x < files.length; ++x) {
                  File file = files[x];
                  if (!file.isDirectory() && !containsPathIgnoreCase(pathList, file.getAbsolutePath())) {
                     String ext = FileUtil.getExtension(file.getPath());
                     boolean isAudio = FileUtil.isAudioFile(ext);
                     if (mediaType == 2 && isAudio || mediaType != 2 && !isAudio) {
                        // The path is recorded even when readVideoInfo then returns null and the
                        // file is left out.
                        pathList.add(file.getAbsolutePath());
                        MediaItem mediaItem = start_activity.readVideoInfo(context, file.getAbsolutePath());
                        if (mediaItem != null) {
                           mediaItem.uri = Uri.fromFile(file);
                           mediaItem.title = file.getName();
                           mediaItems.add(mediaItem);
                        }
                     }
                  }
               }
            }
         }
      }

      return mediaItems;
   }

   // Returns null when nothing matches and "" when the provider rejects the query.
   public static String queryDataPath(Context context, Uri uri, String selection, String[] selectionArgs) {
      Cursor cursor = null;
      String column = "_data";
      String[] projection = new String[]{column};

      String dataPath;
      try {
         // Only the first row is read when several match, and the finally block closes the cursor
         // on every exit, the early returns included.
         cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
         if (cursor == null || !cursor.moveToFirst()) {
            return null;
         }

         int columnIndex = cursor.getColumnIndexOrThrow(column);
         cursor.moveToFirst();
         dataPath = cursor.getString(columnIndex);
      } catch (IllegalArgumentException exception) {
         // Reached on IllegalArgumentException, which getColumnIndexOrThrow throws when the result
         // has no _data column; other exceptions propagate to the caller.
         return "";
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }

      return dataPath;
   }

   public static String queryDisplayName(Context context, Uri uri) {
      Cursor cursor = null;
      String column = "_display_name";
      String[] projection = new String[]{column};

      String result;
      try {
         // No exception is caught here, so provider errors reach the caller, but the cursor is
         // still closed; with no rows the result is null.
         cursor = context.getContentResolver().query(uri, projection, null, null, null);
         if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(column);
            return cursor.getString(columnIndex);
         }

         result = null;
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }

      return result;
   }

   // Returns a copy of the given list with media store items of the requested type appended.
   public static ArrayList appendMediaItems(Context context, int mediaType, ArrayList mediaItems) {
      // The input list is copied and never modified; unlike queryMediaItems, missing files are
      // skipped without touching the media store, and no duplicate check is made.
      ArrayList<MediaItem> newItems = new ArrayList(mediaItems);

      Cursor c;
      try {
         Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
         Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
         Uri mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
         if (mediaType == 2) {
            c = context.getContentResolver().query(audioUri, new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, "_display_name", "duration", "_size", "date_added"}, null, null, " _id DESC");
         } else {
            c = context.getContentResolver().query(videoUri, new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, "_display_name", "duration", "_size", "date_added", "resolution"}, null, null, " _id DESC");
         }

         if (c == null) {
            return newItems;
         }
      } catch (RuntimeException exception) {
         return newItems;
      }

      int count = c.getCount();
      if (count > 0) {
         c.moveToFirst();

         for(; !c.isAfterLast(); c.moveToNext()) {
            Uri uri = Uri.withAppendedPath(mediaType == 2 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CursorUtil.getIdAsString(c));
            String path = c.getString(c.getColumnIndex("_data"));
            String ext = FileUtil.getExtension(path);
            boolean insert;
            // Type 1 keeps known video extensions, type 2 known audio extensions, and any other
            // type keeps every row of the video table.
            if (mediaType == 1) {
               insert = FileUtil.isVideoFile(ext);
            } else if (mediaType == 2) {
               insert = FileUtil.isAudioFile(ext);
            } else {
               insert = true;
            }

            if (insert) {
               try {
                  File f = new File(path);
                  if (f.exists()) {
                     String duration = CursorUtil.getDurationText(c, "duration");
                     String title = c.getString(c.getColumnIndexOrThrow("_display_name"));
                     String size = c.getString(c.getColumnIndex("_size"));
                     long date = c.getLong(c.getColumnIndex("date_added"));
                     String resolution;
                     if (mediaType != 2) {
                        resolution = c.getString(c.getColumnIndex("resolution"));
                     } else {
                        resolution = "0x0";
                     }

                     newItems.add(new MediaItem(title, uri, path, duration, size, resolution, date));
                  }
               } catch (NullPointerException exception) {
                  // entries without a path are skipped
               }
            }
         }
      }
      c.close();

      return newItems;
   }

   // Selecting the already active column again switches to its reversed sort order.
   public static int getSortColumn(String column, int direction) {
      // Name maps to 1 or 4, Date to 2 or 5, Size to 3 or 6, matched ignoring case; e.g. ("date",
      // 2) gives 5, ("date", 5) gives 2, and an unknown column gives 0.
      if (column.equalsIgnoreCase("Name")) {
         return direction == 1 ? 4 : 1;
      } else if (column.equalsIgnoreCase("Date")) {
         return direction == 2 ? 5 : 2;
      } else if (column.equalsIgnoreCase("Size")) {
         return direction == 3 ? 6 : 3;
      } else {
         return 0;
      }
   }

   @SuppressLint({"NewApi"})
   public static String getFilePathFromUri(Context context, Uri uri) {
      boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
      // Document URIs are recognised only on KitKat and later; anything else goes to the scheme
      // checks further down.
      if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
         if (isExternalStorageDocument(uri)) {
            // Ids look like "<volume>:<relative path>", so "primary:Movies/a.mp4" becomes the
            // external storage directory plus "/Movies/a.mp4".
            String[] documentId = DocumentsContract.getDocumentId(uri).split(":");
            String docId = null;
            if ("primary".equalsIgnoreCase(documentId[0])) {
               docId = Environment.getExternalStorageDirectory() + File.separator + documentId[1];
               return docId;
            }

            // For example "ABCD-1234:Music/x.mp3" becomes "/storage/ABCD-1234/Music/x.mp3"; an id
            // without ":" falls through to the scheme handling below.
            if (documentId.length > 1) {
               // A path on another volume lies under that volume's root, /storage/<volume>.
               docId = "/storage/" + documentId[0] + File.separator + documentId[1];
               return docId;
            }
         } else if (isDownloadsDocument(uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // "raw:" ids carry the path itself: "raw:/storage/emulated/0/Download/a.mp4" yields
            // everything after the first four characters.
            if (docId.startsWith("raw:")) {
               return docId.substring(4);
            }

            Long downloadId = 0L;

            try {
               // A non-numeric id leaves downloadId at 0, and the lookups below then run with id
               // 0.
               downloadId = Long.valueOf(docId);
            } catch (NumberFormatException exception) {
            }

            Uri contentUri = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", docId);
            String[] contentUriPrefixes = new String[]{"content://downloads/public_downloads", "content://downloads/all_downloads", "content://downloads/my_downloads"};
            int i = 0;

            while(true) {
               if (i >= contentUriPrefixes.length) {
                  // fall back to the display name inside the public Download folder
                  String displayName = queryDisplayName(context, uri);
                  if (displayName != null && !displayName.isEmpty()) {
                     String downloadPath = Environment.getExternalStorageDirectory().toString() + "/Download/" + displayName;
                     File file = new File(downloadPath);
                     if (file.canRead()) {
                        return downloadPath;
                     }
                  }

                  // Unlike the other branches, a downloads document that cannot be resolved yields
                  // "" rather than null.
                  return "";
               }

               contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefixes[i]), downloadId);

               try {
                  String dataPath = queryDataPath(context, contentUri, null, null);
                  if (dataPath != null && !dataPath.isEmpty()) {
                     return dataPath;
                  }
               } catch (Exception ignored) {
               }

               ++i;
            }
         } else if (isMediaDocument(uri)) {
            String[] documentId = DocumentsContract.getDocumentId(uri).split(":");
            // Media document ids are "<type>:<row id>", so "video:31" is looked up as _id 31 in
            // the video table; an unrecognised type returns null.
            String type = documentId[0];
            Uri uri_selected = null;
            if ("image".equals(type)) {
               uri_selected = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
               uri_selected = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
               uri_selected = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }

            String where = "_id=?";
            String[] selectionArgs = new String[]{documentId[1]};
            return uri_selected == null ? null : queryDataPath(context, uri_selected, where, selectionArgs);
         }
      }

      // Non-document URIs, and document URIs not matched above, end here: content URIs are looked
      // up through _data, file URIs give their path, and any other scheme gives null.
      String scheme = uri.getScheme();
      String filepath = null;
      if ("content".equalsIgnoreCase(scheme)) {
         if (isGooglePhotosUri(uri)) {
            return uri.getLastPathSegment();
         }

         filepath = queryDataPath(context, uri, null, null);
      } else if ("file".equalsIgnoreCase(scheme)) {
         filepath = uri.getPath();
      }

      return filepath;
   }

   private static boolean containsPath(ArrayList<TrackInfo> item, String path) {
      // Case-insensitive linear scan over each track's getTitle(); an empty list gives false.
      Iterator iterator = item.iterator();

      TrackInfo s;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         s = (TrackInfo)iterator.next();
      } while(!s.getTitle().equalsIgnoreCase(path));

      return true;
   }

   private static boolean containsPathIgnoreCase(List<String> item, String path) {
      // One linear scan per call, so de-duplication in queryMediaItems grows with the square of
      // the number of items.
      Iterator iterator = item.iterator();

      String s;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         s = (String)iterator.next();
      } while(!s.equalsIgnoreCase(path));

      return true;
   }

   public static boolean isDownloadsDocument(Uri uri) {
      // Exact authority comparison, so a URI with no authority gives false.
      return "com.android.providers.downloads.documents".equals(uri.getAuthority());
   }

   public static boolean isExternalStorageDocument(Uri uri) {
      return "com.android.externalstorage.documents".equals(uri.getAuthority());
   }

   public static boolean isGooglePhotosUri(Uri uri) {
      return "com.google.android.apps.photos.content".equals(uri.getAuthority());
   }

   public static boolean isMediaDocument(Uri uri) {
      return "com.android.providers.media.documents".equals(uri.getAuthority());
   }

   public static boolean isPackageEnabled(String packageName, PackageManager pm) {
      try {
         // Flags 0 request no extra data; a package that is not installed is logged and treated as
         // disabled.
         ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
         return applicationInfo.enabled;
      } catch (PackageManager.NameNotFoundException exception) {
         Log.e("com.video.converter.util", "Exception : " + exception.getMessage().toString());
         return false;
      }
   }

   public static boolean isSoundSupported() {
      return true;
   }

   public static void playSound(Context context, int resource, int volume) {
      if (resource == 0) {
         return;
      }

      // force is false, so the sound plays only while SoundManager is enabled; resource 0 means no
      // sound.
      playSoundForced(context, resource, volume, false);
   }

   public static void playSoundForced(Context context, int resource, int volume, boolean force) {
      if (resource == 0) {
         return;
      }

      if (force || SoundManager.getInstance().isEnabled()) {
         // A new player is created per call and the previous one is released, so stopSound
         // reaches the only one left.
         if (mediaPlayer != null) {
            mediaPlayer.release();
         }
         // MediaPlayer.create returns null when the resource can't be prepared, which the check
         // below handles.
         mediaPlayer = MediaPlayer.create(context, resource);
         int maxVolume = 100;
         int curVolume = volume;
         // logarithmic volume curve
         double log1 = Math.log(maxVolume - curVolume);
         double log2 = Math.log(maxVolume);
         // Volume 0 gives 0, 50 gives 1 - ln 50 / ln 100, about 0.15, 90 gives 0.5 and 99 gives
         // 1.0.
         float logVolume = (float)(1.0D - log1 / log2);
         if (mediaPlayer != null) {
            mediaPlayer.setVolume(logVolume, logVolume);
            mediaPlayer.start();
         }

      }
   }

   public static void playFeedbackSound(Context context, int resource, int volume, boolean auto) {
      // With sounds disabled every playing sound is stopped, even when resource is 0.
      if (!SoundManager.getInstance().isEnabled()) {
         stopSound();
         return;
      }

      if (resource == 0) {
         return;
      }

      int maxVolume = 100;
      int curVolume = volume;
      // Values of 100 and above become 99 and negatives become 0 before the curve is applied.
      if (volume >= maxVolume) {
         curVolume = maxVolume - 1;
      }

      if (volume < 0) {
         curVolume = 0;
      }

      float logVolume = (float)(1.0D - Math.log(maxVolume - curVolume) / Math.log(maxVolume));
      // SoundManager gets the computed curve value, while the fallback passes the clamped 0 to 99
      // volume and playSound applies the same curve itself; auto reaches only SoundManager.play.
      if (SoundManager.getInstance().isLoaded()) {
         SoundManager.getInstance().play(resource, logVolume, auto);
      } else {
         playSound(context, resource, curVolume);
      }

   }

   /**
    * The haptic feedback happens even when sounds are disabled.
    */
   public static void performFeedback(View view, int sound_id) {
      // Volume 99 maps to full volume on the curve.
      view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      playFeedbackSound(view.getContext(), sound_id, 99, false);
   }

   public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
      // Only a held lock is released, so a second call or a lock whose timeout has passed does
      // nothing; any error is printed, not rethrown.
      if (wakeLock != null && wakeLock.isHeld()) {
         try {
            wakeLock.release();
         } catch (RuntimeException exception) {
            exception.printStackTrace();
         } catch (Throwable throwable) {
            throwable.printStackTrace();
         }
      }

   }

   public static void stopSound() {
      // The shared player is stopped but not released; playSoundForced releases it when it next
      // creates a player.
      SoundManager.getInstance().stopAll();
      if (mediaPlayer != null) {
         mediaPlayer.stop();
      }

   }
}
