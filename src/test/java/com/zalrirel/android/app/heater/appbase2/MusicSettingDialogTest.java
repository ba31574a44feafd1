/*
 * Opens the music setting dialog for a profile 2 StandInHeater and checks that its controls reach
 * the heater's registers. These are the on/off button, the volume seek bar, and the pairing
 * button, which also opens a guide leading to the system Bluetooth settings. A second test checks
 * that the dialog closes when its device is closed.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.OkCancelDialog;
import com.zalrirel.android.app.base.core.service.DeviceRegistry;
import com.zalrirel.android.ble.devices.basic.BaseDevice;
import com.zalrirel.android.stubs.StandInHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicSettingDialogTest extends HeaterScreens {
    private static final String ADDRESS = "00:11:22:33:44:01";
    private static final String TAG = "DialogMusicSetting";
    private final StandInHeater heater = new StandInHeater(2, ADDRESS); // audio type 1, volume 60
    private FragmentManager fragments;

    private MusicSettingDialog open() {
        heater.advertise();
        fragments = start().getFragmentManager();
        MusicSettingDialog music = open(new MusicSettingDialog(), ADDRESS, TAG);
        idle();
        return music;
    }

    @Test
    public void switchesMusicSetsTheVolumeAndOpensThePairingGuide() {
        MusicSettingDialog music = open();
        Dialog dialog = music.getDialog();
        SeekBar volume = dialog.findViewById(R.id.volume_seekbar);
        // Progress and register 6 differ by 48: volume 60 shows as progress 12, and progress 20 is
        // later written as 68.
        assertEquals(12, volume.getProgress());
        assertEquals(36, volume.getMax());

        dialog.findViewById(R.id.music_on_off).performClick();
        idle();
        // Register 0 holds flags: the on/off click leaves it at 2, and pairing later adds 4 while
        // keeping 2.
        assertEquals(2, heater.register(0));
        assertEquals(music.getString(R.string.power_off), ((TextView) dialog.findViewById(R.id.power_text)).getText().toString());

        volume.setProgress(20);
        // setProgress alone does not call onStopTrackingTouch, so it is called here as the end of
        // a drag would call it, and that call sends the volume.
        music.onStopTrackingTouch(volume);
        idle();
        assertEquals(68, heater.register(6));

        dialog.findViewById(R.id.pairing).performClick();
        idle();
        assertEquals(2 | 4, heater.register(0));
        AlertDialog guide = (AlertDialog) ((OkCancelDialog) fragments.findFragmentByTag("DialogOkCancel")).getDialog();
        assertEquals(music.getString(R.string.pairing_guide), ((TextView) guide.findViewById(android.R.id.message)).getText().toString());
        // OK on the guide starts the Bluetooth settings activity and leaves the music dialog
        // closed.
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        assertNull(fragments.findFragmentByTag(TAG));
    }

    @Test
    public void closesWhenTheHeaterIsDisconnected() {
        open();
        ((BaseDevice) DeviceRegistry.getDevices().get(ADDRESS)).close();
        idle();
        assertNull(fragments.findFragmentByTag(TAG));
    }
}
