/*
 * Static helpers for two dialogs: a titleless progress dialog with caller-supplied text and
 * dismiss listener, and an update prompt that opens a link or returns home. showProgressDialog
 * only builds its dialog, so the caller must show it. The dialog is also kept in customDialog for
 * hideDialog.
 */
package com.oblarix.dcar.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.oblarix.dcar.DCarHomeActivity;
import com.oblarix.dcar.R;

public abstract class DialogAPI {
	/**
	 * Each showProgressDialog call overwrites this, so hideDialog dismisses only the most recently
	 * built progress dialog.
	 */
	public static Dialog customDialog;

	public static Dialog showProgressDialog(final Activity activity,
			String dialogMess, DialogInterface.OnDismissListener listener) {
		customDialog = new Dialog(activity, R.style.CustomDialogStyle);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View loadingDialog = View.inflate(activity, R.layout.progressbar, null);
		TextView loadText = (TextView) loadingDialog
				.findViewById(R.id.load_text);
		loadText.setText(dialogMess);

		customDialog.setContentView(loadingDialog);
		if (listener != null) {
			customDialog.setOnDismissListener(listener);
		}
		return customDialog;
	}

	/**
	 * Cancel starts the home activity and finishes the current one only when gohome is true. OK
	 * opens programUrl in a viewer and finishes the activity in every case.
	 */
	public static void showExitDialog(final Activity activity,
			final String updateInfo, final String programUrl, final boolean gohome) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("发现新版本");
		builder.setMessage(updateInfo);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (gohome) {
					Intent intent = new Intent(activity, DCarHomeActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			}
		});
		builder.setPositiveButton(activity.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(programUrl);
				        Intent i = new Intent(Intent.ACTION_VIEW, uri);
				        activity.startActivity(i);
						activity.finish();
					}

				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void hideDialog() {
		if (customDialog != null) {
			customDialog.dismiss();
		}
	}
}
