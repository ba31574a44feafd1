/*
 * Checks that AppLogger writes to its file only between setLogToFile(true) and
 * setLogToFile(false), and that a tag added with addTagFilter keeps that tag's lines out of the
 * file.
 */
package com.zalrirel.android.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
    @Test
    public void writesToFileOnlyWhileOnAndKeepsFilteredTagsOut() throws Exception {
        AppLogger logger = new AppLogger(RuntimeEnvironment.getApplication(), "g", "n", true);
        logger.addTagFilter("Hidden");
        logger.setLogToFile(true);
        logger.logDebug("Shown", "first");
        logger.logInfo("Hidden", "secret");
        logger.setLogToFile(false);
        logger.logDebug("Shown", "later");

        // The first check expects a line in the form "[tag]message". The other two show that the
        // filtered line and the line logged after switching off never reached the file.
        String text = new String(Files.readAllBytes(logger.getLogFile().toPath()), "UTF-8");
        assertTrue(text.contains("[Shown]first"));
        assertFalse(text.contains("secret"));
        assertFalse(text.contains("later"));
    }
}
