/*
 * Checks that a TimePreferenceChecker on the upper of two linked time preferences keeps refusing
 * times before its own earliest time of 10:00, even after the lower partner has been offered an
 * earlier time.
 */
package app.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.meltetor.bblib.settings.TimePreference;

@RunWith(RobolectricTestRunner.class)
public class TimePreferenceCheckerTest {

    @Test
    public void partnerMovingEarlierKeepsTheConfiguredEarliestTime() {
        Context context = RuntimeEnvironment.getApplication();
        TimePreference lower = new TimePreference(context, null);
        TimePreference upper = new TimePreference(context, null);
        lower.setTotalMinutes(8 * 60);
        upper.setTotalMinutes(12 * 60);
        lower.setOnPreferenceChangeListener(new TimePreferenceChecker(context, "00:00", "23:59", null, upper, 30));
        upper.setOnPreferenceChangeListener(new TimePreferenceChecker(context, "10:00", "23:59", lower, null, 30));

        assertTrue(lower.callChangeListener("06:00"));

        // 07:00 lies before upper's configured 10:00, so it is refused. 10:30 is past 10:00 and
        // more than 30 minutes after lower's 08:00, which callChangeListener alone never changes.
        assertFalse(upper.callChangeListener("07:00"));
        assertTrue(upper.callChangeListener("10:30"));
    }
}
