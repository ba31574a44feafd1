/*
 * Shows an alert whose title and message come from the arguments, with the platform's OK label;
 * its click calls the optional Listener.
 */
package com.zalrirel.android.app.base.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with an OK button. Arguments: "key.title", "key.content" (CharSequence).
 */
public class OkDialog extends BaseDialogFragment
{
	public interface Listener
	{
		void onOk();
	}

	private Listener listener;

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String getDialogTag()
	{
		return "DialogOk";
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
			.setTitle(getArguments().getCharSequence("key.title"))
			.setMessage(getArguments().getCharSequence("key.content"))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The listener is read at click time, so one set after the dialog was built
					// still gets the click. With none set, the click only closes the dialog.
					if (listener != null)
					{
						listener.onOk();
					}
				}
			})
			.create();
	}
}
