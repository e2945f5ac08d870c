package video.format.converter.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import mp.format.video.converter.pro.R;

/**
 * With a listener, the caller performs the rename and the dismissal. Without one, the dialog
 * renames the file itself and updates ShareVideoActivity.
 */
public class RenameDialog {

	public interface RenameListener{
		void onRenameChosen(String path, String newName);
	}
	
	private ShareVideoActivity activity = null;
	private Dialog dialog = null;
	private String path = "";
	private RenameListener listener = null;

	/**
	 * The new name is placed in the source file's parent directory. On success, the label and the
	 * screen's path are updated, the old path goes to start_activity.deleteVideoFile, and the new
	 * file is sent for a media scan. On failure nothing changes, but the dialog is still dismissed.
	 */
	private void renameFile(){
		File inFile = new File(path);
		EditText et = dialog.findViewById(R.id.et_target_name);
		String finalName = et.getText().toString();
		
		String parent = inFile.getParent();
		File finalFile = new File(parent + File.separator + finalName);
		if (inFile.renameTo(finalFile)){
			TextView nameText = activity.findViewById(R.id.tvFileName);
			nameText.setText(finalName);
			ShareVideoActivity.videoInfo.fileName = finalFile.getPath();
			start_activity.deleteVideoFile(activity, path);
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(finalFile));
			activity.sendBroadcast(intent);
		}
	}
	
	public void dismissDialog() {
		dialog.dismiss();
	}

	/**
	 * Discrete caller class. The listener is given the rename options chosen
	 * @param activity the parent
	 * @param path full path of file to be renamed
	 * @param listener receives the chosen name
	 */
	public void show(Activity activity,
			String path, RenameListener listener) {
		// this.activity stays null on this path. The listener must therefore be non-null, because
		// the no-listener branches use this.activity.
		this.path = path;
		this.listener = listener;
		showDialog(activity, path);
	}
	
	/**
	 * Internal caller for rename dialog. Preconfigured to call back to ShareVideoActivity
	 * @param activity ShareVideoActivity
	 * @param path full path of file to be rename
	 */
	public void showForShare(ShareVideoActivity activity, String path) {
		this.activity = activity;
		this.path = path;
		showDialog(this.activity, path);
	}

	
	public void showDialog(Activity activity, String path) {
		final Dialog dialog = new Dialog(activity);
		this.dialog = dialog;
		dialog.setTitle(activity.getResources().getString(R.string.str_set_target_path));
		dialog.setContentView(R.layout.rename_dialog);
		try {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.semi_blue)));
		} catch (NullPointerException e) {
			
		}

		File inFile = new File(path);
		EditText et = dialog.findViewById(R.id.et_target_name);
		// Prefilled with the current file name, including its extension.
		et.setText(inFile.getName());
		
		Button okButton = dialog.findViewById(R.id.btn_okay);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText et = RenameDialog.this.dialog.findViewById(R.id.et_target_name);
				String finalName = et.getText().toString();
				
				if (listener != null){
					listener.onRenameChosen(RenameDialog.this.path, finalName);
				} else {
					renameFile();
					RenameDialog.this.dialog.dismiss();
					RenameDialog.this.activity.renameDialog = null;
				}
			}
		});

		Button dismissButton = dialog.findViewById(R.id.btn_dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText et = RenameDialog.this.dialog.findViewById(R.id.et_target_name);
				String finalName = et.getText().toString();
				if (listener != null){
					// Cancel reports an empty name. The listener must treat "" as a cancel and
					// close the dialog itself, through dismissDialog.
					listener.onRenameChosen(RenameDialog.this.path, "");
				} else {
					RenameDialog.this.dialog.dismiss();

					RenameDialog.this.activity.renameDialog = null;
				}
			}
		});
		
		this.dialog.show();
	}
}
