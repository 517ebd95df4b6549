package me.ixvera.chatbase.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class DialogFactory {

	/**
	 * A list dialog of a string-array; the listener gets the index of the tapped item.
	 */
	public static Dialog createDialog(Activity activity, int arrayRes,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(activity).setItems(arrayRes, listener).create();
	}

	/**
	 * A list dialog to pick one entry of a string-array (ages, constellations); which is its index.
	 */
	public static Dialog createAgeSelectDialog(Activity activity, int arrayRes,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(activity).setItems(arrayRes, listener).create();
	}

	/**
	 * A dialog holding editText. The callers save on BUTTON_NEGATIVE, so the OK text sits on the
	 * negative button and cancel on the positive one; both go to listener.
	 */
	public static Dialog createEditNameDialog(Activity activity, int titleRes, EditText editText,
			int okRes, int cancelRes, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setView(editText)
				.setNegativeButton(okRes, listener)
				.setPositiveButton(cancelRes, listener)
				.create();
	}
}
