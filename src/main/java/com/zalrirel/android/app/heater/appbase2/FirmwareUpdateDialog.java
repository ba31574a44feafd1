/*
 * Runs a firmware update on targetDevice and shows its progress. onShow starts the update once,
 * either from FirmwareStore or from a file URI passed in the arguments. Events for the target
 * device then drive the stage field. The preparation event moves to ENTERING_OTA_MODE, where
 * device states trigger a reconnect or the actual start. Progress events move to UPGRADING,
 * disable Cancel and update the bar. Completion or a failure result shows an OkDialog and closes
 * this one. The dialog is not cancelable, so it closes only through Cancel or these events, and
 * the screen is kept on from show until stop.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceDialogFragment;
import com.zalrirel.android.app.base.app.OkDialog;
import com.zalrirel.android.app.base.firmware.store.FirmwareStore;
import com.zalrirel.android.ble.core.device.BleDevice;
import com.zalrirel.android.log.AppLog;

/**
 * 固件更新的进度对话框。
 */
public class FirmwareUpdateDialog extends DeviceDialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Set once the negative button was found and disabled; later progress events then skip the
	 * lookup.
	 */
	private boolean cancelDisabled;
	/**
	 * Last progress fraction from 0 to 1, kept for the success check on a later state event.
	 */
	private float progress;
	/**
	 * A null value means the firmware is taken from FirmwareStore for the target device.
	 */
	private Uri firmwareFileUri;
	private ProgressBar progressBar;
	private TextView statusText;
	private UpdateStage stage = UpdateStage.START;
	/**
	 * Non-null after the first result dialog is shown, so this instance never shows a second one.
	 */
	private OkDialog resultDialog;
	/**
	 * Guards startUpdate, because onShow can run more than once for the same dialog.
	 */
	private boolean started;

	/**
	 * Back presses and outside touches cannot close the dialog.
	 */
	public FirmwareUpdateDialog() { setCancelable(false); }

	private void disableCancelButton()
	{
		if (!cancelDisabled)
		{
			Dialog dialog = getDialog();
			// The button exists only once the dialog is shown; if it is not found, nothing is
			// marked and the next progress event tries again.
			if (dialog instanceof AlertDialog)
			{
				Button cancelButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
				if (cancelButton != null)
				{
					cancelButton.setEnabled(false);
					cancelDisabled = true;
				}
			}
		}
	}

	private void setStage(UpdateStage stage)
	{
		this.stage = stage;
	}

	private void showResultDialog(int messageId)
	{
		AppLog.d("DialogFirmwareUpdate2", "showFirmwareUpdateResultDialog()");
		if (resultDialog == null)
		{
			resultDialog = new OkDialog();
			Bundle arguments = new Bundle();
			arguments.putCharSequence("key.title", targetDevice.getName());
			arguments.putCharSequence("key.content", getActivity().getString(messageId));
			resultDialog.setArguments(arguments);
			resultDialog.setListener(new OkDialog.Listener() {
				@Override
				public void onOk()
				{
					resultDialog.dismiss();
				}
			});
			resultDialog.show(getFragmentManager(), "DialogOk");
		}
	}

	private void startUpdate()
	{
		// Both onShow and the ENTERING_OTA_MODE state 3 path come here, so both use the same
		// firmware source.
		if (firmwareFileUri == null)
		{
			targetDevice.updateFirmware(FirmwareStore.getFirmware(targetDevice));
		}
		else
		{
			targetDevice.updateFirmwareFromUri(firmwareFileUri);
		}
	}

	@Override
	public void onDeviceAdded(final BleDevice device)
	{}

	@Override
	public void onDeviceUpdated(final BleDevice device, final int event, final Object extra)
	{
		AppLog.d("DialogFirmwareUpdate2", "onDeviceUpdated(" + device.getId() + ", " + event + ", " + extra + ")");
		// Events are matched by device id; events for other devices are ignored.
		if (device.getId().equals(targetDevice.getId()))
		{
			switch (event)
			{
			// firmware update progress, from 0 to 1
			case 10005:
				setStage(UpdateStage.UPGRADING);
				disableCancelButton();
				progress = (Float)extra;
				// For example, progress 0.42 sets the bar to 42 and passes 42.0 to the percent
				// string.
				progressBar.setProgress((int)(progress * 100));
				statusText.setText(getActivity().getString(
					com.zalrirel.android.app.base.app.R.string.firmware_update_percent, progress * 100));
				// Only a value of exactly 1 finishes the update; any lower value returns and keeps
				// the dialog open.
				if (progress != 1)
				{
					return;
				}
				showResultDialog(com.zalrirel.android.app.base.app.R.string.firmware_update_success);
				setStage(UpdateStage.END);
				break;
			// firmware update result
			case 10001:
				// Only result 20002 is handled: it shows the failure message and closes. All other
				// results are ignored.
				if ((Integer)extra != 20002)
				{
					return;
				}
				showResultDialog(com.zalrirel.android.app.base.app.R.string.firmware_update_fail);
				setStage(UpdateStage.END);
				break;
			// device is preparing for the upgrade
			case 10212:
				statusText.setText(getActivity().getString(R.string.preparing_upgrade));
				setStage(UpdateStage.ENTERING_OTA_MODE);
				// This returns instead of breaking, so the dialog stays open while the device
				// prepares.
				return;
			// device state
			case 10000:
				switch (stage)
				{
				case START:
					// In START, state 3 is ignored; any other state reaches dismissAllowingStateLoss() below.
					if ((Integer)extra == 3)
					{
						return;
					}
					break;
				case ENTERING_OTA_MODE:
					switch ((Integer)extra)
					{
					// In this stage, state 1 triggers a reconnect and state 3 starts the update;
					// every other state is ignored.
					case 1:
						targetDevice.reconnect();
						return;
					case 3:
						startUpdate();
						return;
					default:
						return;
					}
				case UPGRADING:
					if ((Integer)extra == 3)
					{
						return;
					}
					// A state change other than 3 counts as success only within 1% of completion.
					// For example, progress 0.995 passes and 0.98 does not. The dialog is dismissed either way.
					if (Math.abs(1 - progress) < 0.01f)
					{
						showResultDialog(com.zalrirel.android.app.base.app.R.string.firmware_update_success_2);
					}
					break;
				// The END stage ignores state events.
				default:
					return;
				}
				break;
			default:
				return;
			}
			// This is reached after full progress, failure result 20002, a state other than 3 in
			// START, or a state other than 3 in UPGRADING. The state-loss variant lets the dismiss
			// go through even after the activity's state was saved.
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onDeviceRemoved(final BleDevice device)
	{}

	@Override
	protected String getDialogTag()
	{
		return "DialogFirmwareUpdate2";
	}

	@Override
	protected void onShow()
	{
		// The keep-screen-on flag stays set until onStop clears it.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (!started)
		{
			started = true;
			startUpdate();
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View contentView = inflater.inflate(com.zalrirel.android.app.base.app.R.layout.dialog_firmware_update, null);
		progressBar = contentView.findViewById(com.zalrirel.android.app.base.app.R.id.firmware_update_progress_bar);
		statusText = contentView.findViewById(com.zalrirel.android.app.base.app.R.id.firmware_update_text);
		builder.setTitle(targetDevice.getName())
			.setView(contentView)
			.setNegativeButton(com.zalrirel.android.app.base.app.R.string.cancel, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The only button is Cancel, so any click cancels the update on the device before closing.
		targetDevice.cancelFirmwareUpdate();
		dismissAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The arguments bundle must exist, but the key may be missing, which leaves the URI null.
		firmwareFileUri = getArguments().getParcelable("firmware_file_uri");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private enum UpdateStage
	{
		START, ENTERING_OTA_MODE, UPGRADING, END
	}
}
