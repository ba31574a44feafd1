/*
 * Drives the firmware update dialog against a profile 3 StandInHeater and checks three outcomes.
 * With an image in the app's firmware folder, the heater goes through update mode and ends with
 * the image's version. With no image, a failure message shows and update mode is never requested.
 * A cancel during the transfer stops it. Commands are checked through the heater's log of what it
 * received, and result() reads the OK dialog's message, then dismisses it.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.OkDialog;
import com.zalrirel.android.stubs.StandInHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateDialogTest extends HeaterScreens {
    private static final String ADDRESS = "00:11:22:33:44:01";
    /**
     * The tag the update dialog is shown under, looked up later to see whether it is still open.
     */
    private static final String TAG = "DialogFirmwareUpdate2";
    private final StandInHeater heater = new StandInHeater(3, ADDRESS);
    private FragmentManager fragments;

    private void startWithImage(byte[] image) throws IOException {
        heater.advertise();
        fragments = start().getFragmentManager();
        // A null image writes nothing, so the folder holds no image for the heater's model.
        if (image != null) {
            // The file is named after the heater's model, under firmware/ in the app's files
            // directory. It is written after start() so that the controller exists.
            File file = new File(controller.get().getFilesDir(), "firmware/" + heater.model + ".bin");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), image);
        }
    }

    /** The result dialog's message, then its OK, which closes it. */
    private String result() {
        AlertDialog dialog = (AlertDialog) ((OkDialog) fragments.findFragmentByTag("DialogOk")).getDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(fragments.findFragmentByTag("DialogOk"));
        return message;
    }

    @Test
    public void takesTheHeaterThroughUpdateModeAndProgressToSuccess() throws IOException {
        // The image's first byte is 9, and the heater is later expected to report version 9.
        byte[] image = new byte[100];
        image[0] = 9;
        startWithImage(image);
        open(new FirmwareUpdateDialog(), ADDRESS, TAG);
        idle();

        assertTrue(heater.commands.contains(0x40)); // asked into update mode, restarted, reconnected
        assertEquals(9, heater.firmwareVersion);
        assertFalse(heater.updateMode);
        assertNull(fragments.findFragmentByTag(TAG));
        assertEquals(controller.get().getString(com.zalrirel.android.app.base.app.R.string.firmware_update_success), result());
    }

    @Test
    public void showsFailureWhenTheStoreHasNoImage() throws IOException {
        startWithImage(null);
        open(new FirmwareUpdateDialog(), ADDRESS, TAG);
        idle();

        assertFalse(heater.commands.contains(0x40));
        assertNull(fragments.findFragmentByTag(TAG));
        assertEquals(controller.get().getString(com.zalrirel.android.app.base.app.R.string.firmware_update_fail), result());
    }

    @Test
    public void cancelStopsTheUpdate() throws IOException {
        // The heater starts in update mode, and the last check confirms that a cancel leaves it
        // there.
        heater.updateMode = true;
        startWithImage(new byte[100]);
        FirmwareUpdateDialog dialog = open(new FirmwareUpdateDialog(), ADDRESS, TAG);
        // Runs main-looper tasks one at a time until command 0x41 reaches the heater, so the
        // cancel lands mid-transfer; idle() would run the whole update first.
        while (!heater.commands.contains(0x41)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // A cancel must send 0x44, close the update dialog and show no OK dialog.
        assertTrue(heater.commands.contains(0x44));
        assertFalse(heater.commands.contains(0x43)); // the image was never ended
        assertTrue(heater.updateMode);
        assertNull(fragments.findFragmentByTag(TAG));
        assertNull(fragments.findFragmentByTag("DialogOk"));
    }
}
