/*
 * Builds and shows alert and confirm dialogs with AlertDialog.Builder, creating and displaying
 * each one at once on the given context.
 */
package com.mivinex.test.seniormath.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ActivityHelper {
	/**
	 * isSuccess picks one of two fixed titles; the button has no listener, so clicking it only
	 * closes the dialog.
	 */
	public static void alert(Context context, boolean isSuccess, String message) {
		new AlertDialog.Builder(context)
				.setTitle(isSuccess ? "\u64cd\u4f5c\u6210\u529f"
						: "\u64cd\u4f5c\u5931\u8d25")
				.setPositiveButton("\u786e\u5b9a", null).setMessage(message)
				.create().show();
	}

	public static void alert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("\u786e\u5b9a", null).create().show();
	}

    /**
     * Like the version above, but the button click and any cancellation are passed to the caller's
     * listeners.
     */
    public static void alert(Context context,String title,String message, DialogInterface.OnClickListener onClickListener,DialogInterface.OnCancelListener onCancelListener){
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("\u786e\u5b9a", onClickListener).setOnCancelListener(onCancelListener).create().show();
    }


    public static void confirm(Context activityContext, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setMessage(message);
        builder.setTitle("\u63d0\u793a");
        // The caller's action is placed on the negative button and the closing handler on the
        // positive button, so the platform decides their on-screen order.
        builder.setNegativeButton("\u786e\u8ba4",
                onClickListener);
        builder.setPositiveButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }
	public static void confirm(Context activityContext, String message, DialogInterface.OnClickListener onClickListener,DialogInterface.OnClickListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setMessage(message);
		builder.setTitle("\u63d0\u793a");
		builder.setNegativeButton("\u786e\u8ba4",
				onClickListener);
		// Unlike the first confirm, the second button calls the caller's listener instead of only
		// closing the dialog.
		builder.setPositiveButton("\u53d6\u6d88",onCancelListener);
		builder.create().show();
	}
}
