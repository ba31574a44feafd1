package com.zalrirel.android.app.heater;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.stubs.StandInHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test (surefire skips the name): starts the app in Robolectric with two stand-in heaters
 * and prints what the main screen shows. Run: mvn -B -q test -Dtest=MainScreenRun
 * It plays only the host's part: the heaters advertise, the activity starts, and the service it
 * asks for is started as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRun {
    @Test
    public void run() {
        new StandInHeater(2, "00:11:22:33:44:02").advertise();
        StandInHeater heater3 = new StandInHeater(3, "00:11:22:33:44:03");
        heater3.set(3, 1); // Bluetooth control on
        heater3.advertise();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(HeaterService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = activity.findViewById(R.id.title);
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        System.out.println("== " + title.getText() + " (" + adapter.getCount() + " heaters)");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.name)).getText()
                    + "  [" + (((Switch) row.findViewById(R.id.bluetooth_control_switch)).isChecked() ? "on" : "off")
                    + "]  " + ((TextView) row.findViewById(R.id.desc_bluetooth_control)).getText());
        }
    }
}
