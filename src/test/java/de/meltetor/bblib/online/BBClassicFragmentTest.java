/*
 * Checks that BBClassicFragment shows battery voltage, current and SOC from a DeviceStatus and
 * shows the charge balance section only while the total charge is reported. PageHost shows the
 * page for a device model, hands it a status and reads back the texts of its views.
 */
package de.meltetor.bblib.online;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.base.ViewIds;
import app.solar.DeviceStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BBClassicFragmentTest {

    @Test
    public void showsValuesAndTheChargeBalanceWhileReported() {
        PageHost host = PageHost.show(new BBClassicFragment(), PageHost.device("BB20"));
        DeviceStatus status = new DeviceStatus();
        status.setBatteryActVoltage(12.7);
        status.setBatteryActCurrent(-2.5);
        status.setBatteryActSoc(75.5);
        status.setSolarTotCharge(10.0);
        status.setBatteryTotExtCharge(5.0);
        status.setBatteryTotDisCharge(-3.0);
        status.setBatteryTotCharge(8.0);

        host.send(status);

        assertEquals("12.70 V ", host.text(ViewIds.batteryVoltage));
        assertEquals("75.5  % ", host.text(ViewIds.batterySoc));
        assertEquals("-2.50 A ", host.text(ViewIds.batteryCurrent));
        // A negative current, here -2.5 A, is drawn in red.
        assertEquals(Color.RED, ((TextView) host.activity.findViewById(ViewIds.batteryCurrent)).getCurrentTextColor());
        assertEquals(View.VISIBLE, host.activity.findViewById(ViewIds.sectionTitle).getVisibility());
        assertEquals("   3.00 Ah", host.text(ViewIds.regenCapacity));
        assertEquals("   4.00 Ah", host.text(ViewIds.remainingCapacity));

        // With total charge null, sending the same status again hides the charge balance section.
        status.setBatteryTotCharge(null);
        host.send(status);

        assertEquals(View.GONE, host.activity.findViewById(ViewIds.sectionTitle).getVisibility());
    }
}
