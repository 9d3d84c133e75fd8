/*
 * Checks that the classic solar-charger page, once shown for a "BS03" device and sent one
 * DeviceStatus broadcast, formats each value into its fixed-width text field. Voltage, current and
 * power show two decimals, charge shows one, so 7.75 appears as 7.8, and energy shows a whole
 * number.
 */
package de.meltetor.bblib.online;

import static org.junit.Assert.assertEquals;

import app.base.ViewIds;
import app.solar.DeviceStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BSClassicFragmentTest {

    @Test
    public void showsSolarChargerValues() {
        // The page is added to a resumed activity before any status is sent, so its broadcast
        // receiver is already registered when send runs.
        PageHost host = PageHost.show(new BSClassicFragment(), PageHost.device("BS03"));
        DeviceStatus status = new DeviceStatus();
        status.setBatteryActVoltage(13.2);
        status.setSolarActCurrent(4.25);
        status.setSolarActPower(56.1);
        status.setSolarTotCharge(7.75);
        status.setSolarTotEnergy(98L);

        host.send(status);

        assertEquals("  13.20 V ", host.text(ViewIds.classicBatteryVoltageText));
        assertEquals("   4.25 A ", host.text(ViewIds.classicSolarCurrentText));
        assertEquals("  56.10 W ", host.text(ViewIds.classicSolarPowerText));
        assertEquals("   7.8  Ah", host.text(ViewIds.classicTotalChargeText));
        assertEquals("   98    Wh", host.text(ViewIds.classicTotalEnergyText));
    }
}
