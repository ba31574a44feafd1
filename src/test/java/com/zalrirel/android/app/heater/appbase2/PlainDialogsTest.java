/*
 * Opens dialogs that need no heater on a fresh MainActivity and checks what they show or return.
 * The fail-to-find-device dialog shows Bluetooth, location permission and location service states,
 * each with a colour and a warning. The fault dialog shows the three string resources passed in
 * its arguments. The time picker reports a chosen time or a cancel to its target fragment through
 * onActivityResult.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrirel.android.app.heater.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The screens that need no device: each opened on the launcher activity as a caller opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlainDialogsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity, which
     * tearDown destroys.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final Activity activity = controller.get();

    /** The caller of the time picker: a fragment that asked for a time. */
    public static class Caller extends Fragment {
        /**
         * Each result is "requestCode resultCode", plus " hour:minute" when an Intent comes with
         * it; a missing extra shows as -1.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode + " " + resultCode + (data == null ? ""
                    : " " + data.getIntExtra("key.hour_of_day", -1) + ":" + data.getIntExtra("key.minute", -1)));
        }
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * show only schedules the fragment transaction; idle commits it so that getDialog returns the
     * created dialog.
     */
    private Dialog open(DialogFragment fragment) {
        fragment.show(activity.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getDialog();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * When on, the text is "on", the colour GREEN and the warning gone. When off, the text is
     * "off", the colour offColor and the warning visible. An offColor of 0 is passed only with on
     * true, so it is never compared.
     */
    private void assertRow(Dialog dialog, int stateId, int warningId, boolean on, int offColor) {
        assertEquals(activity.getString(on ? R.string.on : R.string.off), text(dialog, stateId));
        assertEquals(on ? Color.GREEN : offColor, ((TextView) dialog.findViewById(stateId)).getCurrentTextColor());
        assertEquals(on ? View.GONE : View.VISIBLE, dialog.findViewById(warningId).getVisibility());
    }

    @Test
    public void failToFindDeviceShowsEachStateOffWithItsWarningThenOn() {
        LocationManager locations = activity.getSystemService(LocationManager.class);
        // Both the network and GPS providers are off so that the location service reads as off;
        // later, enabling GPS alone is enough to read as on.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Dialog dialog = open(new FailToFindDeviceDialog());
        assertRow(dialog, R.id.bluetooth_state, R.id.bluetooth_warning, false, Color.RED);
        assertRow(dialog, R.id.location_permission_state, R.id.location_permission_warning, false, Color.RED);
        // The location service row turns orange when off, not red like the other two.
        assertRow(dialog, R.id.location_service_state, R.id.location_service_warning, false,
                activity.getColor(R.color.orange));
        dialog.findViewById(R.id.action_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Bluetooth is enabled, fine location granted and GPS turned on, and then a new dialog is
        // opened to read the changed states.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        dialog = open(new FailToFindDeviceDialog());
        assertRow(dialog, R.id.bluetooth_state, R.id.bluetooth_warning, true, 0);
        assertRow(dialog, R.id.location_permission_state, R.id.location_permission_warning, true, 0);
        assertRow(dialog, R.id.location_service_state, R.id.location_service_warning, true, 0);
    }

    @Test
    public void faultShowsTheThreeTextsItIsGiven() {
        Bundle arguments = new Bundle();
        // The three keys take string resource ids; the fault line puts "Fault:" before the
        // resource's text, here Bluetooth.
        arguments.putInt("key.fault", R.string.bluetooth);
        arguments.putInt("key.cause", R.string.bluetooth_warning);
        arguments.putInt("key.remedy", R.string.location_service_warning);
        FaultDialog fault = new FaultDialog();
        fault.setArguments(arguments);
        Dialog dialog = open(fault);
        assertEquals("Fault:Bluetooth", text(dialog, R.id.fault));
        assertEquals(activity.getString(R.string.bluetooth_warning), text(dialog, R.id.cause_detail));
        assertEquals(activity.getString(R.string.location_service_warning), text(dialog, R.id.remedy_detail));
    }

    @Test
    public void timePickerHandsTheChosenTimeOrACancelToItsTarget() {
        Caller caller = new Caller();
        // commitNow adds the caller at once, so it is in place as a target before any picker
        // opens.
        activity.getFragmentManager().beginTransaction().add(caller, "caller").commitNow();
        // Two pickers go to the same caller in turn, positive then negative, each with request
        // code 7 and time 13:45.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            TimePickerFragment picker = new TimePickerFragment();
            picker.setTargetFragment(caller, 7);
            TimePickerDialog dialog = (TimePickerDialog) open(picker);
            dialog.updateTime(13, 45);
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // OK yields RESULT_OK with the time, and cancel yields RESULT_CANCELED with no Intent, so
        // it has no time part.
        assertEquals(List.of("7 " + Activity.RESULT_OK + " 13:45", "7 " + Activity.RESULT_CANCELED), caller.results);
    }
}
