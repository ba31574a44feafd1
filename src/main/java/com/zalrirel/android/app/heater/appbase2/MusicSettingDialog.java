/*
 * Controls the speaker of a Heater2Device connection: music on/off, Bluetooth pairing and volume.
 * onCreate gets the connection. onCreateDialog then inflates the view, finds the switch and step
 * components with loadSpeakerState, and sets the volume range from the audio type. onShow and each
 * component event redraw the view from the components. The seekbar position differs from the
 * device volume value by volumeOffset. Device state 5 closes the dialog.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceDialogFragment;
import com.zalrirel.android.app.base.app.OkCancelDialog;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.ble.core.device.BleDevice;
import com.zalrirel.android.ble.devices.component.ComponentSet;
import com.zalrirel.android.ble.devices.connection.DeviceConnection;

/**
 * 蓝牙音箱设置对话框。
 */
public class MusicSettingDialog extends DeviceDialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private View dialogView;
	/**
	 * This is set in onCreate, which runs before onCreateDialog, so loadSpeakerState can read its
	 * components.
	 */
	private DeviceConnection speaker;
	/**
	 * Local copy of the music switch that chooses the icon and text; it is re-read on component
	 * events.
	 */
	private boolean musicOn;
	/**
	 * The device value of the last seekbar position; it is sent only when the user releases the
	 * bar.
	 */
	private int volumeProgress;
	/**
	 * Subtracted from device values for display and added back before sending.
	 */
	private int volumeOffset;
	private DeviceConnection.HeatSwitch musicSwitch;
	private DeviceConnection.HeatSwitch pairingSwitch;
	private DeviceConnection.HeatStep volumeControl;
	private SeekBar volumeSeekBar;

	private void loadSpeakerState()
	{
		// Switch id 1 is music and switch id 2 is pairing; step id 1 is volume. Any
		// component that is absent leaves its field null.
		for (ComponentSet.Component component : speaker.getComponents())
		{
			if (component instanceof DeviceConnection.HeatSwitch)
			{
				switch (component.getId())
				{
				case 1:
					musicSwitch = (DeviceConnection.HeatSwitch)component;
					musicOn = musicSwitch.isOn();
					break;
				case 2:
					pairingSwitch = (DeviceConnection.HeatSwitch)component;
					break;
				}
			}
			else if (component instanceof DeviceConnection.HeatStep)
			{
				switch (component.getId())
				{
				case 1:
					volumeControl = (DeviceConnection.HeatStep)component;
					break;
				}
			}
		}
	}

	private void refreshView(View dialogView)
	{
		ImageView powerIcon = dialogView.findViewById(R.id.power_icon);
		// When music is on, the text is the power_off string, and when off, power_on.
		powerIcon.setImageResource(musicOn ? R.drawable.bt_speaker_switch_on_2_ic : R.drawable.bt_speaker_switch_off_2_ic);
		TextView powerText = dialogView.findViewById(R.id.power_text);
		powerText.setText(musicOn ? R.string.power_off : R.string.power_on);
		// For example, with audio type 1 a device volume of 60 shows as seekbar progress 12.
		volumeSeekBar.setProgress(volumeControl.getValue() - volumeOffset);
	}

	private void showPairingGuide()
	{
		// Either button also closes this dialog; the positive one first opens the system Bluetooth
		// settings.
		OkCancelDialog dialog = new OkCancelDialog();
		Bundle arguments = new Bundle();
		arguments.putCharSequence("key.title", targetDevice.getName());
		arguments.putCharSequence("key.content", getString(R.string.pairing_guide));
		arguments.putCharSequence("key.positive_button.text", getString(R.string.setting));
		arguments.putCharSequence("key.negative_button.text", getString(R.string.exit));
		dialog.setArguments(arguments);
		dialog.setListener(new OkCancelDialog.Listener() {
			@Override
			public void onPositive()
			{
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), null);
				MusicSettingDialog.this.dismiss();
			}

			@Override
			public void onNegative()
			{
				MusicSettingDialog.this.dismiss();
			}
		});
		dialog.show(getFragmentManager(), "DialogOkCancel");
	}

	@Override
	protected String getDialogTag()
	{
		return "DialogMusicSetting";
	}

	@Override
	protected void onShow()
	{
		// The view is refreshed on each show so it reflects the component values at that moment.
		refreshView(dialogView);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.dialog_bt_speaker_setting_2, null);
		ImageView cancel = dialogView.findViewById(R.id.cancel_dialog);
		dialogView.findViewById(R.id.music_on_off).setOnClickListener(this);
		dialogView.findViewById(R.id.pairing).setOnClickListener(this);
		volumeSeekBar = dialogView.findViewById(R.id.volume_seekbar);
		loadSpeakerState();
		int max;
		// the volume range depends on the speaker's audio type
		switch (speaker.getAudioType())
		{
		// Type 1 maps progress 0..36 to device values 48..84, and type 2 maps 0..15 to 0..15. Any
		// other type throws, so no dialog is created.
		case 1:
			volumeOffset = 48;
			max = 36;
			break;
		case 2:
			volumeOffset = 0;
			max = 15;
			break;
		default:
			throw new RuntimeException();
		}
		volumeSeekBar.setMax(max);
		volumeSeekBar.setOnSeekBarChangeListener(this);
		cancel.setOnClickListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder.setView(dialogView).create();
	}

	@Override
	public void onDeviceUpdated(BleDevice device, int event, final Object extra)
	{
		// Devices are compared by reference here, not by id.
		if (device != targetDevice)
		{
			return;
		}

		switch (event)
		{
		// device state
		case 10000:
			// Only state 5 closes the dialog; other states are ignored.
			switch ((Integer)extra)
			{
			case 5:
				dismissAllowingStateLoss();
				break;
			}
			break;
		// device components
		case 10200:
			// The music flag is re-read from the component here, so a toggle sent in onClick is
			// confirmed or corrected by this event.
			musicOn = musicSwitch.isOn();
			refreshView(dialogView);
			break;
		}
	}

	@Override
	public void onDeviceAdded(final BleDevice device)
	{}

	@Override
	public void onDeviceRemoved(BleDevice device)
	{}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.cancel_dialog)
		{
			dismiss();
		}
		else if (id == R.id.pairing)
		{
			// Pairing is turned on only if it is off, but the guide is shown on every tap.
			if (!pairingSwitch.isOn())
			{
				pairingSwitch.setOn(true);
			}
			showPairingGuide();
		}
		else if (id == R.id.music_on_off)
		{
			// This flips the local flag and sends the new value in one step; the view redraws on
			// the next component event.
			musicSwitch.setOn(musicOn = !musicOn);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The target must be a Heater2Device, whose connection provides the speaker components.
		speaker = ((Heater2Device)targetDevice).getConnection();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// This also fires for setProgress in refreshView, so the stored value follows what is
		// displayed. For example, with type 1 a progress of 10 gives 58.
		volumeProgress = progress + volumeOffset;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// One value is sent per drag, not one per step.
		volumeControl.setValue(volumeProgress);
	}
}
