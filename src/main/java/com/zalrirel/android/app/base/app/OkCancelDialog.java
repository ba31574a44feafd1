/*
 * Builds an alert dialog whose title, message and two button labels come from the arguments, and
 * routes both buttons through onClick to an optional Listener. The listener is held only in a
 * field, not in the arguments.
 */
package com.zalrirel.android.app.base.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A question with two buttons. Arguments (CharSequence): "key.title", "key.content",
 * "key.positive_button.text", "key.negative_button.text".
 */
public class OkCancelDialog extends BaseDialogFragment implements DialogInterface.OnClickListener
{
	public interface Listener
	{
		void onPositive();

		void onNegative();
	}

	private Listener listener;

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String getDialogTag()
	{
		return "DialogOkCancel";
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle arguments = getArguments();
		return new AlertDialog.Builder(getActivity())
			.setTitle(arguments.getCharSequence("key.title"))
			.setMessage(arguments.getCharSequence("key.content"))
			.setPositiveButton(arguments.getCharSequence("key.positive_button.text"), this)
			.setNegativeButton(arguments.getCharSequence("key.negative_button.text"), this)
			.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// With no listener set, a click only closes the dialog.
		if (listener == null)
		{
			return;
		}
		// Any button other than the positive one counts as negative; only the positive and
		// negative buttons are set.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			listener.onPositive();
		}
		else
		{
			listener.onNegative();
		}
	}
}
