/*
 * Answers time-of-day questions against the device clock in the default time zone. checkDayOfWeek
 * maps today's weekday to an index from 0 to 6, Sunday first, and keeps it in a shared static
 * field. isInTime puts today's date in front of two hour strings and passes them to isNowBetween,
 * which parses both and tests whether now lies strictly between them.
 */
package crop.computer.askey.spiderwifimesh.dashboard.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeHelper {

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATETIME = "yyyy-MM-dd HH";
    /**
     * Holds the last value computed by checkDayOfWeek; all callers share it and each call
     * overwrites it.
     */
    private static int dayOfWeek;

    public static int checkDayOfWeek() {

        Calendar calendar = Calendar.getInstance();
        // Calendar numbers Sunday as 1 through Saturday as 7, and each case shifts that down by
        // one, so Wednesday (4) becomes 3.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                System.out.println(Calendar.SUNDAY);
                dayOfWeek = 0;
                break;

            case Calendar.MONDAY:
                System.out.println(Calendar.MONDAY);
                dayOfWeek = 1;
                break;

            case Calendar.TUESDAY:
                System.out.println(Calendar.TUESDAY);
                dayOfWeek = 2;
                break;

            case Calendar.WEDNESDAY:
                System.out.println(Calendar.WEDNESDAY);
                dayOfWeek = 3;
                break;

            case Calendar.THURSDAY:
                System.out.println(Calendar.THURSDAY);
                dayOfWeek = 4;
                break;

            case Calendar.FRIDAY:
                System.out.println(Calendar.FRIDAY);
                dayOfWeek = 5;
                break;

            case Calendar.SATURDAY:
                System.out.println(Calendar.SATURDAY);
                dayOfWeek = 6;
                break;
        }

        return dayOfWeek;
    }

    public static boolean isInTime(String time_limit_start, String time_limit_over) {

        SimpleDateFormat sdf = new SimpleDateFormat(DATE);
        String nowDate = sdf.format(new Date());
        // For a start of "08" this gives today's date, a space, then "08", which is the shape the
        // DATETIME pattern expects.
        String start_time = nowDate + " " + time_limit_start;
        String over_time = nowDate + " " + time_limit_over;

        return isNowBetween(start_time, over_time);
    }

    public static boolean isNowBetween(String start_time, String over_time) {

        Date dateNow = new Date();
        long nowTimeLong = dateNow.getTime();
        long ckStartTimeLong = 0;
        long ckOverTimeLong = 0;
        try {
            // The pattern holds only an hour, and parse(String) stops once the pattern is used up,
            // so any minutes after the hour are not read.
            ckStartTimeLong = new SimpleDateFormat(DATETIME).parse(start_time).getTime();
            ckOverTimeLong = new SimpleDateFormat(DATETIME).parse(over_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both bounds are exclusive, so a moment equal to either bound is outside. A
        // ParseException leaves the over bound at 0, which makes the result false. A window whose
        // over hour is not after its start, such as 22 to 06, also gives false.
        if (nowTimeLong > ckStartTimeLong && nowTimeLong < ckOverTimeLong) {
            return true;
        } else {
            return false;
        }
    }

}
