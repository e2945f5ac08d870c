/*
 * A spinner that keeps a second selection listener, set through setOnItemSelectedListenerAll, and
 * calls it from setSelection right after the base class applies the position, apart from any
 * listener registered the usual way.
 */
package com.video.converter.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class AlwaysSpinMe extends AppCompatSpinner {
   android.widget.AdapterView.OnItemSelectedListener itemSelectedListener;

   public AlwaysSpinMe(Context context, AttributeSet xmlContent) {
      super(context, xmlContent);
   }

   public void setOnItemSelectedListenerAll(AdapterView.OnItemSelectedListener listenerAll) {
      this.itemSelectedListener = listenerAll;
   }

   // Notifies the listener on every selection, including re-selecting the current item.
   @Override
   public void setSelection(int position) {
      super.setSelection(position);
      if (this.itemSelectedListener != null) {
         // The id passed is always 0, not the adapter's item id.
         this.itemSelectedListener.onItemSelected(this, this.getSelectedView(), position, 0L);
      }
   }
}
