/*
 * Checks that BBValueSolarFragment, on a BB10 hybrid monitor, shows solar current, power and
 * temperature in fields, solar charge and energy on the pages of a child pager, and colours status
 * tiles from the charger status bits. The pager pages are DataFragments found through the child
 * fragment manager by their tags "f0" and "f2". A second test checks that the solar symbol grows
 * with the current, measured against a stored maximum.
 */
package de.meltetor.bblib.online;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.base.ChartStyles;
import app.base.ColorResIds;
import app.base.ViewIds;
import app.lorretec.online.DataFragment;
import app.solar.DeviceStatus;

import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BBValueSolarFragmentTest {

    private static int fill(View view) {
        return ((MaterialShapeDrawable) view.getBackground()).getFillColor().getDefaultColor();
    }

    @Test
    public void hybridMonitorShowsSolarValuesInFieldsPagerAndStatusTiles() {
        BBValueSolarFragment page = new BBValueSolarFragment();
        PageHost host = PageHost.show(page, PageHost.device("BB10"));
        DeviceStatus status = new DeviceStatus();
        status.setSolarActCurrent(6.25);
        status.setSolarActPower(80.5);
        status.setSolarTotCharge(12.345);
        status.setSolarMaxPower(150L);
        status.setSolarTotEnergy(1234L);
        status.setSolarActVoltage(18.2);
        status.setActTemperature(21.5);
        // 0x09 sets bits 0 and 3; per the assertions the battery and load tiles are coloured and
        // the charge tile is inactive.
        status.setSolarChargerStatus(0x09); // tracking and active

        host.send(status);

        assertEquals("6.25", host.text(ViewIds.solarCurrentText));
        assertEquals("80.50", host.text(ViewIds.solarPowerText));
        assertEquals("21.5 \u2103 ", host.text(ViewIds.temperatureText));
        // The pager's first page, tag "f0", holds the solar charge; 12.345 shows as "12.35 Ah".
        DataFragment charge = (DataFragment) page.getChildFragmentManager().findFragmentByTag("f0");
        assertEquals("12.35 Ah", charge.getValueText().getText().toString());
        // The arrows point to the neighbouring pages: the first page has only "Solar charge >", a
        // middle page has both sides.
        assertEquals("Solar charge >", charge.getUnitText().getText().toString());
        DataFragment energy = (DataFragment) page.getChildFragmentManager().findFragmentByTag("f2");
        assertEquals("1234 Wh", energy.getValueText().getText().toString());
        assertEquals("< Solar energy >", energy.getUnitText().getText().toString());
        assertEquals(ContextCompat.getColor(host.activity, ColorResIds.battery), fill(host.activity.findViewById(ViewIds.batteryStatus)));
        assertEquals(ContextCompat.getColor(host.activity, ColorResIds.load), fill(host.activity.findViewById(ViewIds.loadStatus)));
        assertEquals(ContextCompat.getColor(host.activity, ColorResIds.inactive), fill(host.activity.findViewById(ViewIds.chargeStatus)));
    }

    @Test
    public void theSolarSymbolRisesWithTheCurrentUpToTheStoredMaximum() {
        // with a stored maximum of 10 A
        assertEquals(Arrays.asList(ChartStyles.solarSymbolLow, ChartStyles.solarSymbolMedium),
                PageHost.solarSymbolsFor(new BBValueSolarFragment(), "BB10", 3.0, 5.0));
    }
}
