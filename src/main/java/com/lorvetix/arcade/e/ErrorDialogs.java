/*
 * Shows a one-button error dialog on the given activity. It builds an ErrorDialogFragment, hands
 * it the message and click listener, and shows it under a fixed tag.
 */
package com.lorvetix.arcade.e;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

public class ErrorDialogs {
	public static void showErrorDialog(FragmentActivity activity, String message, DialogInterface.OnClickListener listener) {
		ErrorDialogFragment errorDialog = new ErrorDialogFragment();
		errorDialog.setMessage(message);
		errorDialog.setListener(listener);
		errorDialog.show(activity.getSupportFragmentManager(), "ErrorDialog");		
	}
}
