/*
 * Asks for a gallery name in a plain Dialog and passes a non-empty entry to a NameListener. show
 * loads a GalleryManager, builds the dialog through showDialog and then prefills the text field.
 * OK with an empty field shows a toast and keeps the dialog open.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.player.library.GalleryManager;

import mp.format.video.converter.pro.R;

public class GalleryNameDialog {

	public interface NameListener{
		void onNameChosen(String name);
	}
	
	private SelectVideoActivity activity = null;
	private Dialog dialog = null;
	private GalleryManager helper;
	private NameListener listener;

	/**
	 * The initial name is prefilled only after showDialog, because the EditText exists only once the
	 * content view is set.
	 */
	public void show(SelectVideoActivity activity,
			String initialName, NameListener nameListener) {
		this.activity = activity;
		helper = new GalleryManager(activity);
		helper.loadGalleries();
		this.listener = nameListener;
		showDialog(this.activity);
		
		if (initialName != null && !initialName.isEmpty()){
			EditText et = dialog.findViewById(R.id.tv_name);
			et.setText(initialName);			
		}
	}

	public void showDialog(Activity activity) {
		// The OK listener reads the text field through this final local. Dismissals go through the
		// instance field, which a later showDialog call replaces.
		final Dialog dialog = new Dialog(activity);
		this.dialog = dialog;
		dialog.setTitle("Enter Gallery Name");
		dialog.setContentView(R.layout.name_dialog);
		try {
			// this.activity is null when showDialog is called directly rather than through show.
			// The default background is then kept.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.activity.getResources().getColor(R.color.semi_blue)));
		} catch (NullPointerException e) {
			
		}

		Button okButton = dialog.findViewById(R.id.btn_okay);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText et = dialog.findViewById(R.id.tv_name);
				String galName = et.getText().toString();
				// An empty name shows a toast and leaves the dialog open; a non-empty name reaches
				// the listener before the dialog is dismissed.
				if (!galName.isEmpty()){
					if (listener != null){
						listener.onNameChosen(galName);
					}
					GalleryNameDialog.this.dialog.dismiss();
				} else {
					Toast.makeText(GalleryNameDialog.this.activity, "Please enter a name.", Toast.LENGTH_LONG).show();
				}
			}
		});

		Button dismissButton = dialog.findViewById(R.id.btn_dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GalleryNameDialog.this.dialog.dismiss();

				// Only this cancel path clears the activity's inputDialog field; the OK path
				// leaves it set.
				GalleryNameDialog.this.activity.inputDialog = null;
			}
		});
		
		this.dialog.show();
	}
}
