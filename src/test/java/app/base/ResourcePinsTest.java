/*
 * Checks that the numeric ids held in ThemeColorAttrs, AttrIds, ResDimenIds and StyleableIds
 * resolve to the same resources as the generated R values, so a pin that drifts fails here.
 */
package app.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.logging.AppUtils;
import de.meltetor.blue.battery.R;

/**
 * The code holds some resource ids as numbers; res/values/public.xml pins the resources to them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {

    @Test
    public void numericIdsNameTheAppResources() {
        // The wrapper applies AppTheme so that the theme attributes resolve to the app colours.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

        assertEquals(context.getColor(R.color.chartHoleColor), AppUtils.getThemeColor(context, ThemeColorAttrs.chartHoleColor));
        assertEquals(context.getColor(R.color.chartTextColor), AppUtils.getThemeColor(context, ThemeColorAttrs.chartTextColor));
        // The two holders of this attribute must carry the same number.
        assertEquals(AttrIds.chartTextColor, ThemeColorAttrs.chartTextColor);
        assertEquals(context.getResources().getDimension(R.dimen.solarStatusCornerRadius),
                context.getResources().getDimension(ResDimenIds.solarStatusCornerRadius), 0f);
        // Styleable arrays are compared element by element. An index such as
        // CustomViewPager_swipeable points into them, so their order matters too.
        assertArrayEquals(R.styleable.RangePreference, StyleableIds.rangePreference);
        assertArrayEquals(R.styleable.CustomViewPager, StyleableIds.customViewPager);
        assertEquals(R.styleable.CustomViewPager_swipeable, StyleableIds.swipeable);
    }
}
