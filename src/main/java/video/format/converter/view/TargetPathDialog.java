/*
 * Lets the user choose the output folder for VideoCutActivity. init stores the activity and
 * package name, then builds a dialog prefilled with the activity's target path, or with the
 * FileUtil default when that path is empty. OK saves the path under "target_path", creates the
 * folder, passes the path to the activity and clears its settingsDialog. Default fills in the
 * external storage root without saving it. Browse starts an external file manager for result 1222,
 * and setTargetPath fills in and saves a returned path.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.player.library.SettingsStore;

import com.video.converter.util.FileUtil;
import com.video.converter.util.MediaUtil;

import mp.format.video.converter.pro.R;

public class TargetPathDialog {

	private VideoCutActivity activity = null;
	private Dialog dialog = null;
	/**
	 * Static, so it holds the package name from the last init call across instances.
	 */
	private static String packagePath = "";

	public void init(VideoCutActivity activity){
		this.activity = activity;
		packagePath = activity.getPackageName();
		showDialog(this.activity);
	}

	private String getTargetPath(){
		TextView tv = dialog.findViewById(R.id.tv_target_path);
		return tv.getText().toString();
	}
	
	private void browseFiles() {
		boolean fileManagerInstalled = MediaUtil.isPackageEnabled(
				"com.mivoro.FileManager",
				activity.getPackageManager());
		Toast toast;
		// Without the file manager package, only a long toast with install advice is shown.
		if (!fileManagerInstalled) {
			String message = "You have to install FileManager in order to use this feature.\n"
					+ "FileManager can be foud here\n"
					+ "https://play.google.com/store/apps/details?id=com.mivoro.FileManager.";
			toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
		} else {
			try {
				Intent intent;
				intent = new Intent(
						"android.intent.action.MAIN");
				String classP = "com.mivoro.FileManager" + ".BrowserActivity";
				intent.setClassName("com.mivoro.FileManager", classP);
				intent.putExtra("BrowserType", 1004);
				intent.putExtra("RWOption", 2001);
				// The caller's package and the current field text are sent along to the file
				// manager.
				intent.putExtra("SourcePackage", packagePath);
				intent.putExtra("FileName", getTargetPath());
				// Now start the BrowserActivity with the browse request code
				activity.startActivityForResult(intent,
						1222);
				// Returning here skips the toast, which is shown only on the two failure paths.
				return;
			} catch (Exception ex) {
				toast = Toast.makeText(
						activity.getApplicationContext(),
						"Could not find File Manager. " + ex.getMessage().toString(),
						Toast.LENGTH_SHORT);
			}
		}
		toast.show();
	}

	void setTargetPath(String path){
		// An empty path is ignored, so the field and the saved setting keep their values.
		if (path.isEmpty())
			return;
		TextView tv = dialog.findViewById(R.id.tv_target_path);
		tv.setText(path);
		savePath(path);
	}
	
	public void showDialog(Activity activity) {
		final Dialog dialog = new Dialog(activity);
		this.dialog = dialog;
		dialog.setTitle(activity.getResources().getString(R.string.str_set_target_path));
		dialog.setContentView(R.layout.settings_dialog);
		try {
			// this.activity is null when showDialog is called without init; the default background
			// is then kept.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.activity.getResources().getColor(R.color.semi_blue)));
		} catch (NullPointerException e) {
			
		}

		// Depends on init having set this.activity; the activity's path takes priority over the
		// FileUtil default.
		String targetPath = this.activity.getTargetPath();
		if (targetPath.isEmpty()){
			targetPath = FileUtil.getTargetPath(this.activity.getApplicationContext());
		}
		
		TextView tv = dialog.findViewById(R.id.tv_target_path);
		tv.setText(targetPath);
		
		Button okButton = dialog.findViewById(R.id.btn_okay);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String path = getTargetPath();
				// Saving before setTargetPath means the folder exists by the time the activity
				// receives the path.
				savePath(path);
				TargetPathDialog.this.activity.setTargetPath(path);
				TargetPathDialog.this.dialog.dismiss();
				TargetPathDialog.this.activity.settingsDialog = null;
			}
		});

		Button dismissButton = dialog.findViewById(R.id.btn_dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TargetPathDialog.this.dialog.dismiss();

				TargetPathDialog.this.activity.settingsDialog = null;
			}
		});
		
		Button defaultButton = dialog.findViewById(R.id.btn_default);
		defaultButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The root is written with a trailing slash. It is only shown here and is saved
				// when OK is pressed.
				String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				TextView tv = dialog.findViewById(R.id.tv_target_path);
				tv.setText(targetPath);
			}
		});

		Button browseButton = dialog.findViewById(R.id.btn_browse);
		browseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				browseFiles();
			}
		});
		
		this.dialog.show();
	}

	/**
	 * The path is written first so that createFolderIfMissing, given only the activity, can use
	 * the new value.
	 */
	void savePath(String path) {
		SettingsStore preferences = new SettingsStore(this.activity);
		preferences.putString("target_path", path);
		FileUtil.createFolderIfMissing(this.activity);
	}

}
