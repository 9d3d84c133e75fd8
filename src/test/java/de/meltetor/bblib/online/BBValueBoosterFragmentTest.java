/*
 * Checks that BBValueBoosterFragment shows booster current, input voltage, total charge and
 * temperature, colours its status tiles from the bits of the booster status, and lets the info
 * icon speak the output current only once that current is known. PageHost shows the page for a
 * device model and hands it DeviceStatus objects. Speech goes through the TextToSpeech held by
 * BaseApplication, and the test reads what was spoken from its shadow.
 */
package de.meltetor.bblib.online;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.base.BaseApplication;
import app.base.ColorResIds;
import app.base.ViewIds;
import app.solar.DeviceStatus;

import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BBValueBoosterFragmentTest {

    /**
     * Reads the fill colour of a tile drawn with a MaterialShapeDrawable background.
     */
    private static int fill(View view) {
        return ((MaterialShapeDrawable) view.getBackground()).getFillColor().getDefaultColor();
    }

    @Test
    public void showsBoosterValuesAndStatusBits() {
        PageHost host = PageHost.show(new BBValueBoosterFragment(), PageHost.device("BB20"));
        DeviceStatus status = new DeviceStatus();
        status.setBoosterOutCurrent(7.5);
        status.setBoosterInpVoltage(13.1);
        status.setBoosterTotCharge(42.125);
        status.setActTemperature(30.0);
        // 0x05 sets bits 0 and 2, so tiles 1 and 3 take their status colours and tile 2 stays
        // inactive.
        status.setBoosterStatus(0x05);

        host.send(status);

        assertEquals("7.50", host.text(ViewIds.boosterOutCurrent));
        assertEquals("13.10", host.text(ViewIds.boosterInpVoltage));
        // 42.125 is shown with two decimals as 42.13, followed by the unit.
        assertEquals("42.13 Ah", host.text(ViewIds.boosterTotCharge));
        assertEquals("30.0 \u2103 ", host.text(ViewIds.boosterTemperature));
        assertEquals(View.VISIBLE, host.activity.findViewById(ViewIds.boosterStatusPanel).getVisibility());
        assertEquals(ContextCompat.getColor(host.activity, ColorResIds.colorStatusA), fill(host.activity.findViewById(ViewIds.boosterStatus1)));
        assertEquals(ContextCompat.getColor(host.activity, ColorResIds.colorInactive), fill(host.activity.findViewById(ViewIds.boosterStatus2)));
        assertEquals(ContextCompat.getColor(host.activity, ColorResIds.colorStatusC), fill(host.activity.findViewById(ViewIds.boosterStatus3)));
    }

    @Test
    public void infoIconSpeaksTheBoosterCurrentOnlyWhenItIsKnown() {
        PageHost host = PageHost.show(new BBValueBoosterFragment(), PageHost.device("BB20"));
        TextToSpeech speech = ((BaseApplication) host.activity.getApplication()).getTextToSpeech();
        DeviceStatus status = new DeviceStatus();
        // Only the solar current is set; the booster output current the icon speaks about stays
        // unknown.
        status.setSolarActCurrent(3.0);

        host.send(status);
        host.activity.findViewById(ViewIds.boosterInfoIcon).performClick();
        // Idling runs anything the click queued, so a null last text means nothing was spoken at
        // all.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(speech).getLastSpokenText());

        status.setBoosterOutCurrent(7.5);
        host.send(status);
        host.activity.findViewById(ViewIds.boosterInfoIcon).performClick();
        // Once the output current is known, 7.5 is spoken padded to width 5 with one decimal,
        // followed by its unit in words.
        assertEquals("Booster output current   7.5 amperes", shadowOf(speech).getLastSpokenText());
    }
}
