package com.norlarix.myapps.droidwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norlarix.myapps.droidwallet.helpers.DateRange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/** Rules of DateRange and NextDateHelper, expected values read off the calendar (2024-05-15 is a Wednesday). */
@RunWith(RobolectricTestRunner.class)
public class DateRulesTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStatics();
    }

    private static Calendar day(String ymd, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(ymd.substring(0, 4)), Integer.parseInt(ymd.substring(5, 7)) - 1, Integer.parseInt(ymd.substring(8)), hour, 0);
        return c;
    }

    /** The range of the interval holding the day, as the interval dropdown switches to it. */
    private static DateRange range(String ymd, int hour, int interval, int firstDayOfWeek, int firstDayOfMonth) {
        DateRange r = new DateRange(RuntimeEnvironment.getApplication(), day(ymd, hour), day(ymd, hour), DateRange.WEEKLY, firstDayOfWeek);
        r.setOffSets(firstDayOfMonth, 0);
        r.setIntervalType(interval, false, "test");
        return r;
    }

    private static String span(DateRange r) {
        return r.getStartDateforDBString() + ".." + r.getEndDateforDBString();
    }

    /** First the span, then pairs of (periods to move, span after moving). */
    private static void walk(DateRange r, Object... expected) {
        assertEquals(expected[0], span(r));
        for (int i = 1; i < expected.length; i += 2) {
            r.adjustDateRange((Integer) expected[i]);
            assertEquals(expected[i + 1], span(r));
        }
    }

    @Test
    public void dateRangeIntervalsAndMovingForwardAndBack() {
        int sun = Calendar.SUNDAY;
        walk(range("2024-05-15", 12, DateRange.WEEKLY, sun, 1), "2024-05-12..2024-05-18", 1, "2024-05-19..2024-05-25", -2, "2024-05-05..2024-05-11");
        walk(range("2024-05-15", 12, DateRange.WEEKLY, Calendar.FRIDAY, 1), "2024-05-10..2024-05-16");
        walk(range("2024-01-15", 12, DateRange.MONTHLY, sun, 1), "2024-01-01..2024-01-31", 1, "2024-02-01..2024-02-29", -2, "2023-12-01..2023-12-31");
        walk(range("2024-05-15", 12, DateRange.MONTHLY, sun, 10), "2024-05-10..2024-06-09", 1, "2024-06-10..2024-07-09", -2, "2024-04-10..2024-05-09");
        // Months from the 31st, or the last day of shorter months: no day is left out.
        walk(range("2024-04-15", 12, DateRange.MONTHLY, sun, 31), "2024-04-30..2024-05-30", -1, "2024-03-31..2024-04-29", -1, "2024-02-29..2024-03-30");
        walk(range("2024-05-15", 12, DateRange.BI_MONTHLY, sun, 1), "2024-05-01..2024-05-15", 1, "2024-05-16..2024-05-31", 1, "2024-06-01..2024-06-15");
        walk(range("2024-02-20", 12, DateRange.BI_MONTHLY, sun, 1), "2024-02-15..2024-02-29", -1, "2024-02-01..2024-02-14", -1, "2024-01-16..2024-01-31");
        walk(range("2024-05-15", 12, DateRange.TWO_MONTHS, sun, 1), "2024-05-01..2024-06-30", 1, "2024-07-01..2024-08-31");
        walk(range("2024-05-15", 12, DateRange.QUARTERLY, sun, 1), "2024-04-01..2024-06-30");
        walk(range("2024-05-15", 12, DateRange.ANNUALLY, sun, 1), "2024-01-01..2024-12-31", 1, "2025-01-01..2025-12-31");

        // A week across the new year switched to months: one of the two months it touches.
        DateRange newYear = new DateRange(RuntimeEnvironment.getApplication(), day("2024-12-29", 12), day("2025-01-04", 12), DateRange.WEEKLY, sun);
        newYear.setIntervalType(DateRange.MONTHLY, false, "test");
        assertTrue(span(newYear), span(newYear).equals("2024-12-01..2024-12-31") || span(newYear).equals("2025-01-01..2025-01-31"));

        // Made from today as the lists open: a month starting on the 31st holds today.
        String today = String.format("%tF", Calendar.getInstance());
        DateRange r = new DateRange(RuntimeEnvironment.getApplication(), Calendar.SUNDAY);
        r.setOffSets(31, 0);
        r.setIntervalThenResetDate(DateRange.MONTHLY, "test");
        assertTrue(span(r), r.getStartDateforDBString().compareTo(today) <= 0 && r.getEndDateforDBString().compareTo(today) >= 0);
    }

    @Test
    public void twoAndFourWeekPeriodsFallOnTheSameWeeksAtAnyHour() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            for (int interval : new int[] {DateRange.BI_WEEKLY, DateRange.FOUR_WEEKS}) {
                // Stepping from winter into summer, each period is the one its first day falls in,
                // whatever hour a range is made at (ranges keep the hour they were made at).
                DateRange r = range("2024-01-10", 12, interval, Calendar.SUNDAY, 1);
                for (int i = 0; i < 12; i++) {
                    r.adjustDateRange(1);
                    for (int hour : new int[] {0, 23})
                        assertEquals(span(r), span(range(r.getStartDateforDBString(), hour, interval, Calendar.SUNDAY, 1)));
                }
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static void assertNext(int interval, String start, String... next) {
        NextDateHelper h = new NextDateHelper(interval, start, "yyyy-MM-dd");
        for (String n : next) assertEquals(interval + " from " + start, n, h.setAndGetNextDateForDatabase());
    }

    @Test
    public void nextDatesOfRecurringRows() {
        assertNext(1, "2024-05-15", "2024-05-22", "2024-05-29");
        // Monthly on the 31st: short months take their last day, the 31st comes back after.
        assertNext(4, "2024-01-31", "2024-02-29", "2024-03-31", "2024-04-30");
        assertNext(7, "2024-02-29", "2025-02-28");
        // Interval 5, the 1st and the 15th; from another date, the next of the two.
        assertNext(5, "2024-05-01", "2024-05-15", "2024-06-01", "2024-06-15");
        assertNext(5, "2024-12-15", "2025-01-01");
        assertNext(5, "2024-05-03", "2024-05-15");
        assertNext(5, "2024-05-13", "2024-05-15", "2024-06-01");
        // A next date changed by hand: the row steps on past it.
        NextDateHelper changed = new NextDateHelper(1, "2024-05-01", "yyyy-MM-dd");
        changed.setChangedDate(day("2024-05-15", 0).getTime());
        assertEquals("2024-05-22", changed.setAndGetNextDateForDatabase());
    }
}
