/*
 * Checks two storage rules of HeaterDatabase under Robolectric: a second save for an address
 * already stored replaces that record instead of adding one, and a database file stamped with
 * schema version 1 comes back with no rows once a new HeaterDatabase reads it.
 */
package com.zalrirel.android.app.heater.service.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrirel.android.app.base.device.storage.DeviceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeaterDatabaseTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void saveUpdatesAnExistingAddress() {
        HeaterDatabase db = new HeaterDatabase(context);
        // Both records share ADDRESS and differ in every other field, so the assertions below can
        // tell that the second save is the one kept.
        db.save(new HeaterData("a", ADDRESS, "DEFAULT", 50, true));
        db.save(new HeaterData("b", ADDRESS, "HEATER_2", 70, false));

        List<DeviceConfig> all = db.loadAll();
        assertEquals(1, all.size());
        HeaterData data = (HeaterData) all.get(0);
        assertEquals("b", data.name);
        // The type is saved as the string "HEATER_2" and is expected back as the enum constant
        // with that name.
        assertEquals(HeaterData.HeaterType.HEATER_2, data.type);
        assertEquals(70, data.lastPower);
        assertFalse(data.autoConnect);
    }

    @Test
    public void upgradeToVersion2EmptiesTheTable() {
        File file = context.getDatabasePath("device.db");
        // SQLite cannot create a file in a folder that does not exist, so the databases directory
        // is made before the raw open.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // onCreate builds the heater table on the raw handle. Stamping version 1 afterwards makes
        // the file look older to the next HeaterDatabase, which is expected to come back empty.
        new HeaterDatabase(context).onCreate(old);
        old.execSQL("INSERT INTO heater (name, address, type, last_power, auto_conntect) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"a", ADDRESS, "DEFAULT", 50, 1});
        old.setVersion(1);
        old.close();

        assertTrue(new HeaterDatabase(context).loadAll().isEmpty());
    }
}
