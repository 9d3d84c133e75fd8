/*
 * Checks that BBValueRelaisFragment shows the relay state and the values its rules may watch, and
 * colours the tile of the value the active rule is based on. The page is shown through PageHost
 * for device model BB20 and is fed a single DeviceStatus.
 */
package de.meltetor.bblib.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.core.content.ContextCompat;

import app.base.ColorResIds;
import app.base.ViewIds;
import app.solar.DeviceStatus;

import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BBValueRelaisFragmentTest {

    private static int fill(View view) {
        return ((MaterialShapeDrawable) view.getBackground()).getFillColor().getDefaultColor();
    }

    @Test
    public void showsRelayStateAndMarksTheValuesItsRulesWatch() {
        PageHost host = PageHost.show(new BBValueRelaisFragment(), PageHost.device("BB20"));
        // Before any status arrives the relay is shown as off.
        assertEquals("Off", host.text(ViewIds.relaisStatusText));
        DeviceStatus status = new DeviceStatus();
        status.setBatteryActSoc(64.2);
        status.setBatteryActVoltage(12.61);
        status.setBoosterInpVoltage(13.8);
        status.setActTemperature(18.5);
        status.setSolarActCurrent(2.25);
        status.setRelaisStatus(0x03); // on, SOC based

        host.send(status);

        assertEquals("On", host.text(ViewIds.relaisStatusText));
        // SOC with one decimal, voltages with two, each followed by its unit.
        assertEquals("64.2 %", host.text(ViewIds.relaisSoc));
        assertEquals("12.61 V", host.text(ViewIds.relaisVoltage));
        assertEquals("13.80 V", host.text(ViewIds.relaisAuxVoltage));
        assertEquals("18.5 \u2103", host.text(ViewIds.relaisTemperature));
        assertEquals("2.25 A", host.text(ViewIds.relaisCurrent));
        // The time tile is only checked against its hh:mm h pattern, since the value itself is not
        // fixed by the status.
        assertTrue(host.text(ViewIds.relaisTime).matches("\\d\\d:\\d\\d h"));
        // With an SOC based rule the SOC tile takes the SOC colour, while the voltage tile is
        // drawn as inactive.
        assertEquals(ContextCompat.getColor(host.activity, ColorResIds.relaisSocBased), fill(host.activity.findViewById(ViewIds.relaisSoc)));
        assertEquals(ContextCompat.getColor(host.activity, ColorResIds.relaisInactive), fill(host.activity.findViewById(ViewIds.relaisVoltage)));
    }
}
