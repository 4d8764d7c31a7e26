package com.lorvetix.arcade.e;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {
	private String message;
	private DialogInterface.OnClickListener listener;
	
	/**
	 * A dialog restored after the screen is recreated has lost its message and listener; the
	 * recreated screen checks again and shows a new one, so the restored one goes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) dismissAllowingStateLoss();
	}

	/**
	 * Reads message and listener only at creation time, so both must be set before the dialog is
	 * shown.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setPositiveButton("Ok", listener);
		return builder.create();
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}
}
