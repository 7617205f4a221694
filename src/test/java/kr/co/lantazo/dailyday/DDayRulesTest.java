/*
 * Checks NotificationPlugin.getDateDiff for event types 1 to 7, and getDisplayLocaleDateFormat,
 * with every date built relative to the real current day so the expectations hold on any day the
 * suite runs. The helpers until and since work out the expected text separately with java.time,
 * and each test compares that text with what the plugin returns. The lunar test also goes through
 * SolarToLunar to find the solar date the plugin should count down to. Unit words come from the
 * application's resources, so the expectations follow whatever strings are configured.
 */
package kr.co.lantazo.dailyday;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;

/** getDateDiff for the seven event types and getDisplayLocaleDateFormat, with dates taken from today. */
@RunWith(RobolectricTestRunner.class)
public class DDayRulesTest {

    /**
     * Supplies both the context that getDateDiff needs and the unit strings that the expected
     * texts are built from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every expected value in a test derives from this one snapshot of the current date.
     */
    private final LocalDate today = LocalDate.now();

    /**
     * LocalDate.toString gives the ISO yyyy-MM-dd form that the plugin parses, and the plugin's
     * label is returned unchanged.
     */
    private String diff(LocalDate date, int type, boolean isOneDay) {
        return NotificationPlugin.getDateDiff(date.toString(), type, isOneDay, app);
    }

    /** "D-n" up to a coming date, "D-day" on it. */
    private String until(LocalDate date) {
        // Counts whole days from today to the target. Three days ahead gives D-3, and zero days
        // gives the D-day label rather than D-0.
        long days = ChronoUnit.DAYS.between(today, date);
        return days == 0 ? "D-day" : "D-" + days;
    }

    /** Months (or years and months) and days since the event's day, that day counted as the first. */
    private String since(LocalDate date, boolean withYears) {
        // Ending the period at tomorrow makes the event's own day count as day one. An event dated
        // today gives 0 months and 1 day, shown as 1 plus the day unit.
        Period period = Period.between(date, today.plusDays(1));
        long months = period.toTotalMonths();
        String text = withYears && months >= 12 ? months / 12 + app.getString(R.string.year_short) + " " : "";
        // With withYears, 14 total months split into 1 year and 2 months. Without it, all 14 stay
        // as months.
        long restMonths = withYears ? months % 12 : months;
        // A zero month part is left out entirely, along with its trailing space.
        if (restMonths != 0) text += restMonths + app.getString(R.string.month) + " ";
        // A zero day part is also left out, so the text can end with the month unit and a space.
        return period.getDays() != 0 ? text + period.getDays() + app.getString(R.string.day) : text;
    }

    @Test
    public void dDayAndAnniversaryCountDaysToAndSince() {
        // Types 1 and 2 agree when isOneDay is false: today is D-day, three days ahead is D-3,
        // three days back is D+3.
        for (int type : new int[] {1, 2}) {
            assertEquals("D-day", diff(today, type, false));
            assertEquals("D-3", diff(today.plusDays(3), type, false));
            assertEquals("D+3", diff(today.minusDays(3), type, false));
        }
        // With isOneDay, type 2 counts the event day itself as the first day. Today becomes D+1
        // and three days back becomes D+4, while future dates are unaffected.
        assertEquals("D+1", diff(today, 2, true));
        assertEquals("D+4", diff(today.minusDays(3), 2, true));
        assertEquals("D-3", diff(today.plusDays(3), 2, true));
    }

    @Test
    public void monthlyAndAnnuallyCountToTheNextComingDay() {
        LocalDate firstOfMonth = today.withDayOfMonth(1);
        // Four years back on today's day-of-month is today's monthly occurrence (D-day), and
        // tomorrow's day-of-month is D-1.
        assertEquals("D-day", diff(today.minusYears(4), 3, false));
        assertEquals("D-1", diff(today.plusDays(1).minusYears(4), 3, false));
        // A first-of-month event falls on today when today is the 1st; otherwise it counts down to
        // the first of next month.
        assertEquals(until(today.equals(firstOfMonth) ? today : firstOfMonth.plusMonths(1)), diff(firstOfMonth.minusYears(4), 3, false));

        assertEquals("D-day", diff(today.minusYears(4), 4, false));
        assertEquals("D-1", diff(today.plusDays(1).minusYears(4), 4, false));
        // Annually the same event recurs on today's date only if today is the 1st; otherwise it
        // comes around next year on the first of this month.
        assertEquals(until(today.equals(firstOfMonth) ? today : firstOfMonth.plusYears(1)), diff(firstOfMonth.minusYears(4), 4, false));
    }

    @Test
    public void monthsAndDaysCountFromTheEventsDayAsTheFirst() {
        // Type 5 counts today as day 1. Type 7 dated tomorrow gives a negative day count instead
        // of a countdown label.
        assertEquals("1" + app.getString(R.string.day), diff(today, 5, false));
        assertEquals("-1" + app.getString(R.string.day), diff(today.plusDays(1), 7, false));
        // Without month-end clamping, back lies 14 months and 5 days before today, so the period
        // to tomorrow is 14 months 6 days. Type 5 then shows 14 months 6 days, and type 7 shows 1
        // year 2 months 6 days.
        LocalDate back = today.minusDays(5).minusMonths(14);
        assertEquals(since(back, false), diff(back, 5, false));
        assertEquals(since(back, true), diff(back, 7, false));
        // On the last day of a month, the period from the first of last month to tomorrow is
        // exactly 2 months, which exercises the branch that omits days.
        LocalDate firstOfLastMonth = today.withDayOfMonth(1).minusMonths(1);
        assertEquals(since(firstOfLastMonth, false), diff(firstOfLastMonth, 5, false));
    }

    @Test
    public void lunarDatesTurnIntoThisOrNextYearsSolarDate() {
        // Pins SolarToLunar's direction: it takes a lunar year-month-day and returns the solar
        // date for it.
        SolarToLunar lunar = new SolarToLunar();
        assertEquals("2026-02-17", lunar.solarToLunar("2026-01-01"));
        assertEquals("2025-10-06", lunar.solarToLunar("2025-08-15"));
        assertEquals("2026-09-25", lunar.solarToLunar("2026-08-15"));

        // Type 6 ignores the event's year and counts down to this year's solar date for lunar
        // 8-15, or next year's if that date has passed.
        LocalDate chuseok = LocalDate.parse(lunar.solarToLunar(today.getYear() + "-08-15"));
        if (chuseok.isBefore(today)) chuseok = LocalDate.parse(lunar.solarToLunar(today.getYear() + 1 + "-08-15"));
        assertEquals(until(chuseok), NotificationPlugin.getDateDiff("1990-08-15", 6, false, app));
    }

    @Test
    public void aDateThatDoesNotParseCountsAsDZero() {
        // An unparseable date gives D-0 for both a one-off and a repeating type, rather than
        // throwing.
        assertEquals("D-0", NotificationPlugin.getDateDiff("someday", 1, false, app));
        assertEquals("D-0", NotificationPlugin.getDateDiff("someday", 4, false, app));
    }

    @Test
    public void displayedDateNamesTheRepeatBeforeTheDay() {
        // Under the test's English locale, types 1 and 7 show the full date. Types 3, 4 and 6
        // prefix their repeat label and a bar: monthly shows only the day, while annual and lunar
        // show month and day.
        assertEquals("Mar 7, 2026", NotificationPlugin.getDisplayLocaleDateFormat(app, 1, "2026-03-07"));
        assertEquals(app.getString(R.string.monthly) + " | 7", NotificationPlugin.getDisplayLocaleDateFormat(app, 3, "2026-03-07"));
        assertEquals(app.getString(R.string.annually) + " | Mar 7", NotificationPlugin.getDisplayLocaleDateFormat(app, 4, "2026-03-07"));
        assertEquals(app.getString(R.string.lunar_calendar) + " | Mar 7", NotificationPlugin.getDisplayLocaleDateFormat(app, 6, "2026-03-07"));
        assertEquals("Mar 7, 2026", NotificationPlugin.getDisplayLocaleDateFormat(app, 7, "2026-03-07"));
    }
}
