/*
 * Reads values from the cursor's current row by column name; getColumnIndexOrThrow makes an absent
 * column throw IllegalArgumentException, and getDurationText formats an int column through
 * MediaItem.formatDuration.
 */
package com.video.converter.util;

import android.database.Cursor;
import android.database.StaleDataException;

import app.player.library.MediaItem;

public class CursorUtil {
   public static int getIntColumn(Cursor c, String column) {
      int index = c.getColumnIndexOrThrow(column);
      return c.getInt(index);
   }

   public static String getIdAsString(Cursor c) {
      Long val = c.getLong(c.getColumnIndexOrThrow("_id"));
      // For example, _id 42 gives "42", the form MediaUtil appends to content URIs.
      return val + "";
   }

   public static String getDurationText(Cursor c, String column) {
      try {
         int duration = getIntColumn(c, column);
         return new MediaItem().formatDuration(duration);
      } catch (StaleDataException exception) {
         return "";
      }
   }
}
