/*
 * Checks that BBValueFragment shows battery voltage, current and charge and drives a PieChart
 * gauge from them. The gauge's first slice follows the SOC and its hole shrinks as the size of the
 * current grows. The current shown is smoothed: a second status moves it only part of the way
 * towards the new value. The second test lays the gauge out large to check that the hole stays a
 * percentage of the radius and not a size in pixels.
 */
package de.meltetor.bblib.online;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.base.ColorResIds;
import app.base.ViewIds;
import app.solar.DeviceStatus;

import com.github.mikephil.charting.charts.PieChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BBValueFragmentTest {

    private static DeviceStatus status(double voltage, double current, double charge, double soc) {
        DeviceStatus status = new DeviceStatus();
        status.setBatteryActVoltage(voltage);
        status.setBatteryActCurrent(current);
        status.setBatteryActCharge(charge);
        status.setBatteryActSoc(soc);
        return status;
    }

    /** The hole the gauge leaves for a current, in percent of its radius: 100 - (tanh(|I| / 30) * 95 + 5). */
    private static float hole(double current) {
        // Worked example: for -4.5 A, tanh(0.15) is about 0.149, times 95 plus 5 is about 19.2,
        // leaving a hole of about 80.8.
        return 100f - ((float) Math.tanh(Math.abs(current) / 30) * 95 + 5);
    }

    @Test
    public void showsBatteryValuesAndTheGaugeFollowsSocAndCurrent() {
        PageHost host = PageHost.show(new BBValueFragment(), PageHost.device("BB20"));
        PieChart gauge = host.activity.findViewById(ViewIds.magicEyePieChart);

        host.send(status(12.84, -4.5, 85.34, 80.0));

        assertEquals("12.84", host.text(ViewIds.batteryVoltage));
        assertEquals("-4.50", host.text(ViewIds.batteryCurrent));
        assertEquals(" 85.3 Ah", host.text(ViewIds.batteryCharge));
        assertEquals(ContextCompat.getColor(host.activity, ColorResIds.negativeText),
                ((TextView) host.activity.findViewById(ViewIds.batteryCurrent)).getCurrentTextColor());
        assertEquals(" 80%", host.text(ViewIds.magicEyeValueText));
        // SOC 80 fills 80 * 0.98 + 1 = 79.4, so 0 % and 100 % still leave a sliver on each side.
        assertEquals(80f * 0.98f + 1f, gauge.getData().getDataSet().getEntryForIndex(0).getY(), 1e-4f);
        assertEquals(hole(-4.5), gauge.getHoleRadius(), 1e-3f);

        // Smoothing is on by default: the second current moves 90 % of the way from -4.5 to 12.
        host.send(status(12.9, 12.0, 60.0, 40.0));

        // -4.5 + 0.9 * (12 - (-4.5)) = -4.5 + 14.85 = 10.35, which is shown, while voltage and SOC
        // are taken as sent.
        assertEquals("10.35", host.text(ViewIds.batteryCurrent));
        assertEquals(ContextCompat.getColor(host.activity, ColorResIds.normalText),
                ((TextView) host.activity.findViewById(ViewIds.batteryCurrent)).getCurrentTextColor());
        assertEquals(" 40%", host.text(ViewIds.magicEyeValueText));
        assertEquals(40f * 0.98f + 1f, gauge.getData().getDataSet().getEntryForIndex(0).getY(), 1e-4f);
        assertEquals(hole(10.35), gauge.getHoleRadius(), 1e-3f);
    }

    @Test
    public void onALargeGaugeTheHoleStaysAPercentOfItsRadius() {
        PageHost host = PageHost.show(new BBValueFragment(), PageHost.device("BB20"));
        PieChart gauge = host.activity.findViewById(ViewIds.magicEyePieChart);
        // Laid out at 400 by 400 the gauge has a real radius, so a hole measured in pixels would
        // differ from the expected percentage.
        gauge.layout(0, 0, 400, 400);

        host.send(status(12.84, -30.0, 85.34, 80.0));

        // At -30 A, tanh(1) is about 0.762, giving 77.4 and a hole of about 22.6.
        assertEquals(hole(-30.0), gauge.getHoleRadius(), 1e-3f);
    }
}
