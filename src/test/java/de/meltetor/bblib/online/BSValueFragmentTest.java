/*
 * Drives the value page for a solar charger through PageHost and checks three things. The text
 * fields and the pager's child fragments show the broadcast values. The pager's adapter survives a
 * stop and restart. Solar currents map to symbols against a stored maximum. The child fragments
 * are looked up in the page's own child fragment manager, where the ViewPager2 adapter puts them.
 */
package de.meltetor.bblib.online;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.base.ChartStyles;
import app.base.ViewIds;
import app.lorretec.online.DataFragment;
import app.solar.DeviceStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BSValueFragmentTest {

    @Test
    public void solarChargerShowsItsValuesInFieldsAndPager() {
        BSValueFragment page = new BSValueFragment();
        PageHost host = PageHost.show(page, PageHost.device("BS03"));
        DeviceStatus status = new DeviceStatus();
        status.setSolarActCurrent(4.5);
        status.setBatteryActVoltage(13.25);
        status.setSolarActPower(60.0);
        status.setSolarTotCharge(8.5);
        status.setSolarTotEnergy(321L);
        status.setSolarActVoltage(19.75);

        host.send(status);

        assertEquals("4.50", host.text(ViewIds.solarCurrentText));
        assertEquals("13.25", host.text(ViewIds.batteryVoltageText));
        assertEquals("60.00 W", host.text(ViewIds.solarActPowerText));
        // FragmentStateAdapter tags each page "f" plus its item id, and the item id is the
        // position by default, so "f2" is the third page of the pager.
        DataFragment voltage = (DataFragment) page.getChildFragmentManager().findFragmentByTag("f2");
        assertEquals("19.75 V", voltage.getValueText().getText().toString());
        assertEquals("< Solar voltage", voltage.getUnitText().getText().toString());
    }

    @Test
    public void restartKeepsThePagerBuiltAtTheFirstStart() {
        PageHost host = PageHost.show(new BSValueFragment(), PageHost.device("BS03"));
        ViewPager2 pager = host.activity.findViewById(ViewIds.valuePager);
        RecyclerView.Adapter<?> adapter = pager.getAdapter();

        // The activity is taken through pause, stop, restart, start and resume, and the looper is
        // then idled. Any work the page posts on restart runs before the adapter is compared.
        host.controller.pause().stop();
        host.controller.restart().start().resume();
        shadowOf(getMainLooper()).idle();

        // The very same adapter object must remain. A new one would mean the pager was rebuilt on
        // restart.
        assertSame(adapter, pager.getAdapter());
    }

    /**
     * With a maximum of 10 A, 2 A must already select the low symbol, and 7 A the high one.
     */
    @Test
    public void aCurrentOfAFewAmperesShowsALowSymbolNotNone() {
        // with a stored maximum of 10 A
        assertEquals(Arrays.asList(ChartStyles.solarSymbolLow, ChartStyles.solarSymbolHigh),
                PageHost.solarSymbolsFor(new BSValueFragment(), "BS03", 2.0, 7.0));
    }
}
