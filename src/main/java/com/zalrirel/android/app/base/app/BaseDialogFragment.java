/*
 * Gives each dialog a hook that runs every time it appears. After the activity is created, the
 * fragment's own dialog gets a show listener that calls onShow(), which does nothing unless a
 * subclass overrides it.
 */
package com.zalrirel.android.app.base.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A framework dialog fragment that calls onShow() each time its dialog shows.
 */
public abstract class BaseDialogFragment extends DialogFragment
{
	protected abstract String getDialogTag();

	protected void onShow()
	{}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// With no dialog, no listener is set, and onShow() is then never called.
		Dialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface)
				{
					BaseDialogFragment.this.onShow();
				}
			});
		}
	}
}
