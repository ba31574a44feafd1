/*
 * Checks the Bluetooth control list against StandInHeater devices. Only profile 2 and 3 heaters
 * are listed, sorted by name, and each row's switch and description follow the heater's register
 * 3, whichever side changes it. A second test shows a heater leaving the list once the service
 * replaces it under the basic profile.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.core.service.DeviceRegistry;
import com.zalrirel.android.stubs.StandInHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControlFragmentTest extends HeaterScreens {
    private ListView open() {
        return start().findViewById(android.R.id.list);
    }

    /**
     * Reads a text view inside the row at a given child position; getChildAt counts only rows that
     * are laid out.
     */
    private String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsReadyType3HeatersSortedAndSwitchesBluetoothControl() {
        StandInHeater a = new StandInHeater(2, "00:11:22:33:44:01");
        a.name = "Alpha";
        a.advertise();
        StandInHeater b = new StandInHeater(3, "00:11:22:33:44:02");
        b.name = "Bravo";
        b.advertise();
        StandInHeater basic = new StandInHeater(1, "00:11:22:33:44:03");
        basic.name = "Aaa";
        basic.advertise();
        ListView list = open();

        // "Aaa" would sort first if it were listed, so two rows with Alpha first show that the
        // profile 1 heater is filtered out rather than placed later.
        assertEquals(2, list.getChildCount());
        assertEquals("Alpha", text(list, 0, R.id.name));
        assertEquals("Bravo", text(list, 1, R.id.name));
        String disabled = list.getContext().getString(R.string.desc_bluetooth_control_disabled);
        assertEquals(disabled, text(list, 1, R.id.desc_bluetooth_control));

        // The click writes register 3 on the heater, and idle lets the write and its reply run
        // before the description is read again.
        list.getChildAt(1).findViewById(R.id.bluetooth_control_switch).performClick();
        idle();
        assertEquals(1, b.register(3));
        assertEquals(list.getContext().getString(R.string.desc_bluetooth_control_enabled),
                text(list, 1, R.id.desc_bluetooth_control));

        // This change starts on the heater, so the row must update from the heater's report and
        // not from a click.
        b.set(3, 0); // switched off on the heater itself
        idle();
        assertEquals(disabled, text(list, 1, R.id.desc_bluetooth_control));
        assertFalse(((Switch) list.getChildAt(1).findViewById(R.id.bluetooth_control_switch)).isChecked());
    }

    @Test
    public void aRemovedHeaterLeavesTheList() {
        String address = "00:11:22:33:44:01";
        new StandInHeater(3, address).advertise();
        ListView list = open();
        assertEquals(1, list.getAdapter().getCount());

        // released, the heater is idle; seen again under the basic profile, the service replaces it
        DeviceRegistry.getDevices().get(address).release();
        new StandInHeater(1, address).advertise();
        idle();

        // A device under the basic profile is not listed, so the count drops to zero.
        assertEquals(0, list.getAdapter().getCount());
    }
}
