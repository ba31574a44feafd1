/*
 * Shows a 24-hour time picker preset to the current time and reports the result to the target
 * fragment through onActivityResult with its request code. A chosen time gives RESULT_OK and an
 * intent with "key.hour_of_day" and "key.minute". A dismissal without a choice gives
 * RESULT_CANCELED with a null intent. The caller must set a target fragment, and the dialog cannot
 * be cancelled with back or outside touches.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TimePicker;

import com.zalrirel.android.app.base.app.BaseDialogFragment;

import java.util.Calendar;

/**
 * 时间选择器。
 */

public class TimePickerFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener
{
	/**
	 * Once true, onDismiss sends no cancel result, so a chosen time is reported only as RESULT_OK.
	 */
	private boolean timeSet;

	public TimePickerFragment() { setCancelable(false); }

	@Override
	protected String getDialogTag()
	{
		return "DialogTimePicker";
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// The last argument selects 24-hour mode.
		return new TimePickerDialog(getActivity(), this, hour, minute, true);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (!timeSet)
		{
			//noinspection ConstantConditions
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		timeSet = true;
		Intent intent = new Intent();
		intent.putExtra("key.hour_of_day", hourOfDay);
		intent.putExtra("key.minute", minute);
		//noinspection ConstantConditions
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	}
}
