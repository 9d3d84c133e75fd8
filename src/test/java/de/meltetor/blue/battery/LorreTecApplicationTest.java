package de.meltetor.blue.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.CacheDatabase;
import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.DeviceType;

/** The application starts as the LorreTec app with its cache open. */
@RunWith(RobolectricTestRunner.class)
public class LorreTecApplicationTest {

    @Test
    public void startsWithDatabaseAndDescribesDevices() {
        LorreTecApplication application = (LorreTecApplication) RuntimeEnvironment.getApplication();
        assertNotNull(CacheDatabase.getInstance());
        assertTrue(application.isLorreTecApp());
        assertEquals(application.getString(R.string.typeBS), application.describeNotification(DeviceType.BlueSun));
        assertEquals(DeviceModel.BB20, DeviceModel.fromCode(DeviceType.LorreTec, "20"));
        assertEquals(DeviceModel.UNKNOWN, DeviceModel.fromCode(DeviceType.BlueSun, "20"));
    }
}
