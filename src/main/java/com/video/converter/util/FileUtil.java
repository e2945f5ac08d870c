/*
 * Static file helpers for the converter's storage. getTargetPath supplies the base directory,
 * taken from the saved "target_path" setting or the external storage root. createFolderIfMissing
 * and the media listings build the output folder from it, while getUniqueOutputPath picks a free
 * name in a VideoConverter folder under a given storage path. The extension helpers return the
 * extension with its leading dot, the form isAudioFile and isVideoFile compare case-insensitively.
 * The text helpers read from any path but write only into app-private internal storage.
 */
package com.video.converter.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import app.player.library.SettingsStore;
import mp.format.video.converter.pro.R;

public class FileUtil {
   public FileUtil() {
   }

   /**
    * The matching row is removed from the audio media store table only; nothing happens when the
    * file does not exist or can't be deleted.
    */
   public static void deleteMediaFile(Context context, String path) {
      File file = new File(path);
      if (file.exists() && file.delete()) {
         Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
         // The _data match is exact, so the path must be spelled as the media store holds it.
         context.getContentResolver().delete(contentUri, "_data =?", new String[]{path});
         Toast.makeText(context, "File Deleted Successfully.", Toast.LENGTH_LONG).show();
      }
   }

   // Returns true if the output folder already existed, false if it had to be created.
   public static boolean createFolderIfMissing(Context context) {
      // No separator is inserted before the folder name, so the target path must end with one, as
      // getTargetPath's default "<external storage>/" does.
      String targetPath = getTargetPath(context);
      String folder_name = context.getResources().getString(R.string.folder_name);
      File folder = new File(targetPath + folder_name);
      if (!folder.exists()) {
         folder.mkdirs();
         // false is returned once mkdirs has been tried, whatever its outcome, so it only means
         // the folder was absent.
         return false;
      } else {
         return true;
      }
   }

   public static boolean containsIgnoreCase(String item, String[] possibleValues) {
      for (int i = 0; i < possibleValues.length; ++i) {
         if (item.equalsIgnoreCase(possibleValues[i])) {
            return true;
         }
      }

      return false;
   }

   public static String getExtensionLower(String path) {
      if (path == null) {
         return null;
      } else {
         // Searches for the last '.'; for example "/sd/Movie.MKV" gives ".mkv", a path without a
         // dot gives "" and null gives null.
         int index = path.lastIndexOf(46);
         return index >= 0 ? path.substring(index).toLowerCase() : "";
      }
   }

   public static String getExtension(String path) {
      String extension;
      try {
         // Same search as getExtensionLower but keeps the case, e.g. ".MKV"; a null path becomes
         // "" through the caught NullPointerException.
         if (path.lastIndexOf(46) < 0) {
            extension = new String("");
         } else {
            extension = path.substring(path.lastIndexOf(46), path.length());
         }
      } catch (NullPointerException exception) {
         extension = new String("");
      }

      return extension;
   }

   public static String getTargetPath(Context context) {
      // An empty saved value falls back to the external storage root plus "/", e.g.
      // /storage/emulated/0 becomes /storage/emulated/0/.
      String targetPath = (new SettingsStore(context)).getString("target_path", "");
      if (targetPath.isEmpty()) {
         targetPath = Environment.getExternalStorageDirectory() + "/";
      }

      return targetPath;
   }

   // Builds "<prefix>-NNN-<name>.<extension>" in the VideoConverter folder, picking the first free number.
   public static String getUniqueOutputPath(String inputPath, final String extension, String prefix, String storage) {
      String baseName = null;
      String outputName = (new File(inputPath)).getAbsoluteFile().getName();
      if (prefix == null) {
         prefix = extension;
      }

      List fileList = null;
      // Snapshot of names starting with "<extension>-" and ending with ".<extension>", e.g.
      // "mp3-004-song.mp3" for "mp3"; storage is joined without a separator, so it must end with
      // one.
      String[] filenames = (new File(storage + "VideoConverter")).getAbsoluteFile().list(new FilenameFilter() {
         @Override
         public boolean accept(File directory, String filename) {
            boolean found = false;
            if (filename != null && extension != null) {
               if (filename.length() < extension.length() + 1) {
                  return false;
               } else {
                  try {
                     if (filename.startsWith(extension + "-")) {
                        found = filename.endsWith("." + extension);
                     }
                  } catch (StringIndexOutOfBoundsException exception) {
                     found = false;
                  }

                  return found;
               }
            } else {
               return found;
            }
         }
      });

      try {
         // When the folder is missing, list returns null and Arrays.asList throws, which leaves
         // fileList null and selects the plain-name fallback below.
         fileList = Arrays.asList(filenames);
      } catch (Exception exception) {
         fileList = null;
      }

      try {
         // The text between the last "/" and the last "." is used, e.g. "/sd/in/clip.mp4" gives
         // "clip"; a path with no "." throws and leaves baseName null.
         baseName = inputPath.substring(inputPath.lastIndexOf("/") + 1, inputPath.lastIndexOf("."));
      } catch (StringIndexOutOfBoundsException exception) {
         baseName = null;
      }

      if (baseName == null) {
         return (new File(storage + "VideoConverter", outputName)).getPath();
      } else if (fileList == null) {
         return (new File(storage + "VideoConverter", outputName)).getPath();
      } else {
         // strip an existing "<extension>-NNN-" numbering so it is not repeated
         String pattern = extension + "-[0-9][0-9][0-9]-.*";
         if (baseName.matches(pattern)) {
            // The skipped length is the extension plus "-NNN-", so "mp3-002-clip" loses 8
            // characters and becomes "clip".
            baseName = baseName.substring(extension.length() + 5);
         }

         int x = 0;

         while (true) {
            String file = String.format("%s-%03d-%s.%s", prefix, x, baseName, extension);
            // The snapshot holds only "<extension>-" names, so when prefix differs from extension
            // the exists check is what prevents reusing a taken name.
            if (!fileList.contains(file)) {
               File outputFile = new File(storage + "VideoConverter", file);
               if (!outputFile.exists()) {
                  return outputFile.getPath();
               }
            }

            ++x;
         }
      }
   }

   public static boolean isAudioFile(String extension) {
      // Entries carry the leading dot, so pass the result of getExtension or getExtensionLower,
      // not a bare "mp3".
      String[] audios = new String[]{".mp3", ".wav", ".m4a", ".mp2", ".aac", ".ac3", ".oga", ".mp2", ".wma", ".flac", ".weba"};
      return containsIgnoreCase(extension, audios);
   }

   public static boolean isVideoFile(String extension) {
      String[] videos = new String[]{".mp4", ".3gp", ".3g2", ".flv", ".ogg", ".ogv", ".m4v", ".mov", ".mpg", ".mpeg", ".mts", ".ts", ".mkv", ".avi", ".wmv", ".vob", ".webm"};
      return containsIgnoreCase(extension, videos);
   }

   public static String readTextFile(Context context, String filename) {
      StringBuilder buffer = new StringBuilder();

      try (FileInputStream fis = new FileInputStream(new File(filename))) {
         // Decoding is UTF-8, and every line gets "\n" appended, so "\r\n" endings become "\n" and
         // a final newline is always present.
         InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
         BufferedReader reader = new BufferedReader(isr);

         String content;
         for(String line = reader.readLine(); line != null; line = reader.readLine()) {
            buffer.append(line).append("\n");
         }

         content = buffer.toString();
         Log.i("PROGRAM", "READ " + filename);
         return content;
      } catch (FileNotFoundException exception) {
         Log.e("PROGRAM", "FNFE !!! " + filename);
         return "";
      } catch (UnsupportedEncodingException exception) {
         Log.e("PROGRAM", "UEE !!! " + filename);
         return "";
      } catch (IOException exception) {
         Log.e("PROGRAM", "IOE !!! " + filename);
         return "";
      }
   }

   public static boolean writeTextFile(Activity activity, String content, String filename) {
      // The name is resolved in the app's private files directory and MODE_PRIVATE replaces
      // existing content; readTextFile opens a plain path, so reading it back needs the full path
      // there.
      try (FileOutputStream fos = activity.openFileOutput(filename, Context.MODE_PRIVATE)) {
         fos.write(content.getBytes());
         return true;
      } catch (Exception exception) {
         exception.printStackTrace();
         return false;
      }
   }
}
