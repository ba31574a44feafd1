/*
 * Shows a fault, its cause and its remedy as text read from three string resource ids. The ids are
 * passed as ints under "key.fault", "key.cause" and "key.remedy", so the caller must set all three
 * arguments. A single close button uses a null listener, so clicking it only dismisses the dialog.
 * The dialog has no title bar.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.BaseDialogFragment;

/**
 * 故障信息对话框。
 */

public class FaultDialog extends BaseDialogFragment
{
	@Override
	protected String getDialogTag()
	{
		return "DialogFault";
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View contentView = inflater.inflate(R.layout.dialog_guide_fault, null);
		TextView faultTextView = contentView.findViewById(R.id.fault);
		// The first line is the guide_fault label, a colon and the fault's own string.
		faultTextView.setText(
			getString(R.string.guide_fault) + ":" + getString(getArguments().getInt("key.fault")));
		TextView causeDetailTextView = contentView.findViewById(R.id.cause_detail);
		causeDetailTextView.setText(getString(getArguments().getInt("key.cause")));
		TextView remedyDetailTextView = contentView.findViewById(R.id.remedy_detail);
		remedyDetailTextView.setText(getString(getArguments().getInt("key.remedy")));
		builder.setView(contentView)
			.setPositiveButton(R.string.close, null/*positive button does not need listener*/);
		Dialog dialog = builder.create();
		// The title feature must be removed before the dialog is shown, which is why it is done
		// here on the created, unshown dialog.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
