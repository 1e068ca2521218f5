/*
 * Models a "month" that starts on day offset+1 of a calendar month, with the offset read from
 * preferences, and exposes its start, end and labels. The state is firstOfCurrentMonth, the span
 * start at midnight, plus the offset. Navigation recomputes from day 1 of the span's calendar
 * month and reapplies the offset, so the start day is capped against each target month's own
 * length. A span's end is the next span's start minus one day at 23:59:59.999, so consecutive
 * spans meet without gaps.
 */
package de.torteria.app;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {
    public final static String DATE_FORMAT = "MMMM";
    public final static String DATE_FORMAT_SHORT = "MMM";
    public static String DATE_FORMAT2 = "dd.MM.yyyy";
    private Date firstOfCurrentMonth;

    public int readOffset(Context ctx) {
        return PrefHelper.readPrefInt(ctx, "pref_offset1", 0);
    }

    private int offset;

    public Date getFirstOfCurrentMonth() {
        return firstOfCurrentMonth;
    }

    public void setFirstOfCurrentMonth(Date firstOfCurrentMonth) {
        this.firstOfCurrentMonth = getDateWithOffset(firstOfCurrentMonth);
    }

    /**
     * Normalizes to midnight on day 1, then moves to day offset+1, capped at the month's last day.
     * Example: offset 14 in March gives 15 March, and offset 30 in a 28-day February gives 28
     * February.
     */
    private Date getDateWithOffset(Date firstOfCurrentMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstOfCurrentMonth);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int maxDay = calendar.getActualMaximum(Calendar.DATE);

        if(offset+1>=maxDay) {
            calendar.set(Calendar.DATE, maxDay);
        } else {
            calendar.set(Calendar.DATE, offset+1);
        }

        return calendar.getTime();
    }

    public DateHelper(Context ctx) {
        firstOfCurrentMonth = new Date();

        final Calendar cal;
        final Date today;

        cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        today = cal.getTime();

        cal.set(Calendar.DATE, 1);// we are only working with months...

        // The offset must be loaded before getDateWithOffset runs; otherwise the span would be
        // built with offset 0.
        offset = readOffset(ctx);
        // The start day is capped to the month's length, as in every other month.
        firstOfCurrentMonth = getDateWithOffset(cal.getTime());

        // als initial monat soll immer der aktuelle aber angezeigt werden bei offset!=0
        Date monthStart = getFirstOfCurrentMonth();
        Date monthEnd = getEndOfMonthDate();
        // Example: with offset 14 and today 5 March, the span is 15 March to 14 April. Today lies
        // before its start, so the helper steps back to 15 February to 14 March, which contains
        // today.
        if(today.getTime()<monthStart.getTime()) {
            addMonth(-1);
        } else if(today.getTime()>monthEnd.getTime()) {
            addMonth(1);
        }
    }

    public Date getFirstOfMonthWithoutOffset() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(firstOfCurrentMonth);
        cal.set(Calendar.DATE, 1);
        return cal.getTime();
    }

    public String getMonthYearString() {
        // Offset 0 means spans match calendar months, so one full month name is enough. Otherwise
        // both ends are shown as short names, such as "Mar - Apr".
        if(offset==0) {
            DateFormat dateFormatMMMM = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            return dateFormatMMMM.format(getFirstOfMonthWithoutOffset());
        } else {
            DateFormat dateFormatMMM = new SimpleDateFormat(DATE_FORMAT_SHORT, Locale.getDefault());
            return dateFormatMMM.format(firstOfCurrentMonth)+" - "+dateFormatMMM.format(getEndOfMonthDate());
        }
    }

    public String getShortMonthYearString() {
        DateFormat dateFormatMMM = new SimpleDateFormat(DATE_FORMAT_SHORT, Locale.getDefault());
        return dateFormatMMM.format(getFirstOfMonthWithoutOffset());
    }

    public String getMonthSpanString() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        return df.format(firstOfCurrentMonth)+" - "+df.format(getEndOfMonthDate());
    }

    public long getStartOfMonth() {
        return firstOfCurrentMonth.getTime();
    }

    public long getStartOfYear() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFirstOfMonthWithoutOffset());
        cal.set(Calendar.MONTH, 0);
        // Adds offset days to 1 January, so offset 14 gives 15 January at midnight.
        cal.add(Calendar.DATE, offset);// offset with 0 also gets 01.01. midnight
        return cal.getTimeInMillis();
    }

    public long getStartOfMonthWithoutOffset() {
        return getFirstOfMonthWithoutOffset().getTime();
    }

    public static Date setToLastMinute(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set( Calendar.HOUR_OF_DAY, 23 );
        cal.set( Calendar.MINUTE, 59 );
        cal.set( Calendar.SECOND, 59 );
        cal.set( Calendar.MILLISECOND, 999 );
        return cal.getTime();
    }

    public Date getEndOfMonthDate() {
        Date nextMonth = getFirstOfMonthWithoutOffset();
        Calendar cal = Calendar.getInstance();
        cal.setTime(nextMonth);
        // Steps from day 1, not from the span start, so the next month's offset is applied fresh.
        // Example: with offset 30 in January, the next start is 28 February in a 28-day February,
        // so January's span ends on 27 February at 23:59:59.999.
        cal.add(Calendar.MONTH, 1);// get first day of next month
        nextMonth = getDateWithOffset(cal.getTime());

        cal = Calendar.getInstance();

        cal.setTime(nextMonth);
        cal.add(Calendar.DATE, -1);// one day less than the first day of the next month is the end of our month
        cal.set( Calendar.HOUR_OF_DAY, 23 );
        cal.set( Calendar.MINUTE, 59 );
        cal.set( Calendar.SECOND, 59 );
        cal.set( Calendar.MILLISECOND, 999 );
        return cal.getTime();
    }

    public long getEndOfMonth() {
        return getEndOfMonthDate().getTime();
    }

    /**
     * Returns the last millisecond of the current day, usable as an inclusive upper bound.
     */
    public long getToday() {
        Calendar cal = Calendar.getInstance();
        cal.set( Calendar.HOUR_OF_DAY, 23 );
        cal.set( Calendar.MINUTE, 59 );
        cal.set( Calendar.SECOND, 59 );
        cal.set( Calendar.MILLISECOND, 999 );
        return cal.getTime().getTime();
    }

    /**
     * Working from day 1 avoids carrying a capped start forward. With offset 30, moving on from a
     * February span that starts 28 February lands on 31 March, not 28 March.
     */
    public void addMonth(int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFirstOfMonthWithoutOffset());
        cal.add(Calendar.MONTH, amount);
        setFirstOfCurrentMonth(cal.getTime());
    }

    public void nextMonth() {
        addMonth(1);
    }

    public void prevMonth() {
        addMonth(-1);
    }

    /**
     * Places today's day-of-month into the selected span, moving a month forward or back when that
     * day falls outside it. Example: with a span of 15 March to 14 April and today the 5th, 5
     * March is before the start, so the result is 5 April. The time of day is the midnight taken
     * from firstOfCurrentMonth.
     */
    public Date getTodayInCurrentMonth() {
        final Date today = new Date();
        Calendar start = Calendar.getInstance(); // start of selected month
        start.setTime(firstOfCurrentMonth);
        int month = start.get(Calendar.MONTH);
        int year = start.get(Calendar.YEAR);
        start.set(Calendar.DATE, 1);
        start.set(Calendar.MONTH, month);
        start.set(Calendar.YEAR, year);
        int maxDay = start.getActualMaximum(Calendar.DATE);
        // Caps the day, so the 31st in a 30-day month becomes the 30th.
        start.set(Calendar.DATE, Math.min(today.getDate(), maxDay));
        Date monthStart = getFirstOfCurrentMonth();
        Date monthEnd = getEndOfMonthDate();
        Date brandNewDate = start.getTime();

        if(brandNewDate.getTime()<monthStart.getTime()) {
            start.add(Calendar.MONTH, 1);// get next month
        } else if(brandNewDate.getTime()>monthEnd.getTime()) {
            start.add(Calendar.MONTH, -1);// get previous month
        }

        return start.getTime();
    }

    /**
     * True when the span's copy of today falls in today's calendar month and year. For a span of
     * 15 March to 14 April, today 5 April gives true, but today 20 April maps to 20 March and
     * gives false.
     */
    public boolean isCurrentMonth() {
        Date todayInCurrentMonth = getTodayInCurrentMonth();
        Date todayDate = new Date();
        return todayDate.getMonth()==todayInCurrentMonth.getMonth()
                && todayDate.getYear()==todayInCurrentMonth.getYear();
    }
}
