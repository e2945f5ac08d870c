/*
 * Lets the user pick one of the stored galleries and adds the given video path to it. start loads
 * the galleries, creating and saving a "My Selection" gallery when none exist, then showDialog
 * lists their names. A row tap records selectedIndex. The okay button looks the gallery up by that
 * row's name, adds the path, saves and reports to the listener. The listener's added flag is true
 * only when start created that default gallery.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.player.library.GalleryManager;
import app.player.library.GalleryManager.Gallery;

import mp.format.video.converter.pro.R;

/**
 *
 * A dialog that prompts the user to select a gallery for a video item therein.
 */
public class GallerySelectDialog
{

	private Activity activity = null;
	private Dialog dialog = null;
	private GalleryManager galleries = null;
	private String videoPath = "";
	/**
	 * Starts at 0, so pressing okay without tapping a row picks the first gallery.
	 */
	private int selectedIndex = 0;
	private boolean newSelection = false;

	/**
	 * i counts visible child rows from the first one shown, so the first visible position is
	 * added to compare it with the adapter position.
	 */
	private void highlightRow(int position) {
		// Only rows currently laid out are recoloured: the chosen one dark blue and all others
		// blue.
		ListView lv = dialog.findViewById(R.id.lv_galleries);
		for (int i=0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			int color = activity.getResources().getColor(R.color.blue);
			if ( i + lv.getFirstVisiblePosition() == position ) color = activity.getResources().getColor(R.color.dark_blue);
			v.setBackgroundColor(color);
		}
	}

	private SelectionListener   listener;
	/**
	 * okay is false on dismiss, with an empty name; added repeats newSelection.
	 */
	public interface SelectionListener {
		public abstract void onSelected(boolean okay, String galleryName, boolean added);
	}

	public GallerySelectDialog() { }

    public void start (Activity cont, String videoPath, SelectionListener listener)
    {
    	activity = cont;
    	this.videoPath = videoPath;
		// Galleries are reloaded on every start, before the empty check and the list are built.
		galleries = new GalleryManager(activity);
		galleries.loadGalleries();
		if ( galleries.getGalleryCount() < 1 ) {
			galleries.addGallery("My Selection");
			galleries.saveGalleries();
			newSelection = true;
		}
    	this.listener = listener;
    	showDialog(activity);
    }

	public void showDialog (final Activity mContext)
	{
		Dialog dialog = new Dialog(mContext);
		this.dialog = dialog;

		dialog.setTitle("Select Gallery");
		dialog.setContentView(R.layout.gallery_dialog);

		try {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.semi_blue)));
		} catch ( NullPointerException e ) { }

		ListView lv = dialog.findViewById(R.id.lv_galleries);
		ArrayList<String> arrItems = new ArrayList<String>();
		for (Gallery g : galleries.getGalleries()) {
			arrItems.add( g.getName() );
		}

		// Wraps the stock single-line item layout only to force white text.
		ArrayAdapter<String> adpItems = new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, arrItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTextColor(Color.WHITE);
				return v;
			}

		};

		lv.setAdapter(adpItems);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				selectedIndex = position;
				highlightRow(position);
			}
		});

		adpItems.notifyDataSetChanged();	// use this if the array adapter changes often

		Button bt = dialog.findViewById(R.id.btn_okay);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				ListView lv = dialog.findViewById(R.id.lv_galleries);
				lv.getSelectedItemPosition();
				String selectedItem = "";
				try {
					// The name at selectedIndex drives the lookup. An out-of-range index is caught
					// and leaves the name empty, which raises the toast below.
					selectedItem = (String) lv.getItemAtPosition(selectedIndex);
				} catch ( IndexOutOfBoundsException e ) { e.printStackTrace(); }

				if ( selectedItem == null || selectedItem.isEmpty() ) {
					Toast.makeText(mContext, "Please select a Gallery first.", Toast.LENGTH_LONG).show();
					return;
				}
				Gallery g = galleries.findGallery(selectedItem);
				g.addPath (videoPath);
				// Galleries are saved before the listener is told of the choice.
				galleries.saveGalleries();
				if ( listener != null )
					listener.onSelected(true, selectedItem, newSelection);
				GallerySelectDialog.this.dialog.dismiss();
			}
		});

		bt = dialog.findViewById(R.id.btn_dismiss);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				// Cancelling still reports newSelection, since start may already have saved a
				// default gallery.
				if ( listener != null )
					listener.onSelected(false, "", newSelection);
				GallerySelectDialog.this.dialog.dismiss();
			}
		});

		// show the dialog

		this.dialog.show();
	}
}
