/*
 * Checks two utility rules under Robolectric. One is whether ColorUtils picks white or black text
 * for a hex background. The other is that DateUtils.isSameDay compares calendar dates rather than
 * instants.
 */
package app.core;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.core.util.ColorUtils;
import app.core.util.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the lists' tinting and time stamps rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void theForegroundIsWhiteOnDarkAndBlackOnLightBackgrounds() {
        assertEquals(Color.WHITE, ColorUtils.getForegroundColor("#212121"));
        assertEquals(Color.BLACK, ColorUtils.getForegroundColor("#FAFAFA"));
        // Pure green is light to the eye although its channels add up to little.
        assertEquals(Color.BLACK, ColorUtils.getForegroundColor("#00FF00"));
        // Pure blue is dark to the eye, so it takes white text.
        assertEquals(Color.WHITE, ColorUtils.getForegroundColor("#0000FF"));
    }

    @Test
    public void sameDayComparesTheCalendarDayNotTheTime() {
        assertTrue(DateUtils.isSameDay(new GregorianCalendar(2026, Calendar.MARCH, 5, 0, 1).getTime(),
                new GregorianCalendar(2026, Calendar.MARCH, 5, 23, 59).getTime()));
        // Two times one minute apart across midnight fall on two different days.
        assertFalse(DateUtils.isSameDay(new GregorianCalendar(2026, Calendar.MARCH, 5, 23, 59).getTime(),
                new GregorianCalendar(2026, Calendar.MARCH, 6, 0, 1).getTime()));
        // The same month, day and hour a year apart count as different days, so the year is part
        // of the comparison.
        assertFalse(DateUtils.isSameDay(new GregorianCalendar(2025, Calendar.MARCH, 5, 12, 0).getTime(),
                new GregorianCalendar(2026, Calendar.MARCH, 5, 12, 0).getTime()));
    }
}
