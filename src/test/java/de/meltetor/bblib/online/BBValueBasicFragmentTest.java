/*
 * Checks that BBValueBasicFragment shows the booster input voltage and a placeholder for an
 * unreported temperature.
 */
package de.meltetor.bblib.online;

import static org.junit.Assert.assertEquals;

import app.base.ViewIds;
import app.solar.DeviceStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BBValueBasicFragmentTest {

    @Test
    public void showsInputVoltageAndAPlaceholderForAMissingTemperature() {
        PageHost host = PageHost.show(new BBValueBasicFragment(), PageHost.device("BB01"));
        DeviceStatus status = new DeviceStatus();
        status.setBoosterInpVoltage(12.345);

        host.send(status);

        // Two decimals: 12.345 shows as "12.35".
        assertEquals("12.35", host.text(ViewIds.boosterInpVoltage));
        // Temperature was never set, so "-" stands in its place.
        assertEquals("-", host.text(ViewIds.temperature));
    }
}
