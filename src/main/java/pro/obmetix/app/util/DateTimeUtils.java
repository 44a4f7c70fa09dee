/*
 * Produces dates pinned to the start or end of a day, always computed in UTC rather than in the
 * device time zone.
 */
package pro.obmetix.app.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimeUtils {

    private DateTimeUtils() {

    }

    /**
     * Shifts today by numDays, then sets 00:00:00 or 23:59:59; with numDays -1 and startOfDay
     * false it gives yesterday at 23:59:59 UTC. Milliseconds keep the current clock's value.
     */
    public static Date getDateWithDaysOffset(int numDays, boolean startOfDay) {
        Calendar curentCalendar = getTodayCalendar();
        curentCalendar.add(Calendar.DATE, numDays);
        curentCalendar.set(Calendar.HOUR_OF_DAY, startOfDay ? 0 : 23);
        curentCalendar.set(Calendar.MINUTE, startOfDay ? 0 : 59);
        curentCalendar.set(Calendar.SECOND, startOfDay ? 0 : 59);
        return curentCalendar.getTime();
    }

    public static Date getDateTodayLastHour() {
        Calendar curentCalendar = getTodayCalendar();
        return getDateLastHour(curentCalendar.getTime());
    }

    /**
     * Keeps the UTC calendar day of date and moves it to 23:59:59, so a date late in the local
     * evening may land on a UTC day different from the local one.
     */
    public static Date getDateLastHour(Date date) {
        Calendar lastTimePartDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        lastTimePartDate.setTime(date);
        lastTimePartDate.set(Calendar.HOUR_OF_DAY, 23);
        lastTimePartDate.set(Calendar.MINUTE, 59);
        lastTimePartDate.set(Calendar.SECOND, 59);
        return lastTimePartDate.getTime();
    }

    public static Calendar getTodayCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
}
