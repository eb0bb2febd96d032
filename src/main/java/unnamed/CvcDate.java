package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class CvcDate extends TaggedRecord {
    public final Date date;

    public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
    public static final SimpleDateFormat DATE_FORMAT;

    static {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DATE_FORMAT = simpleDateFormat;
        simpleDateFormat.setTimeZone(GMT_ZONE);
    }

    /**
     * Keeps only the GMT calendar date, at midnight. Fields 1, 2 and 5 are YEAR, MONTH and
     * DAY_OF_MONTH.
     */
    public CvcDate(CertificateType type, Date date) {
        super(type);
        Calendar calendarUsingTimezone = Calendar.getInstance(GMT_ZONE);
        calendarUsingTimezone.setTimeInMillis(date.getTime());
        int year = calendarUsingTimezone.get(1);
        int month = calendarUsingTimezone.get(2);
        int dayOfMonth = calendarUsingTimezone.get(5);
        calendarUsingTimezone.clear();
        calendarUsingTimezone.set(year,month,dayOfMonth);
        this.date = calendarUsingTimezone.getTime();
    }

    public final String getLabel() {
        return DATE_FORMAT.format(date);
    }

    /**
     * Six bytes, each one decimal digit (YY MM DD), with years counted from 2000. Month 9 encodes
     * as 0,9.
     */
    public final byte[] getEncoded() {
        Calendar calendarUsingTimezone = Calendar.getInstance(GMT_ZONE);
        calendarUsingTimezone.setTimeInMillis(date.getTime());
        int year = calendarUsingTimezone.get(1) - 2000;
        int month = calendarUsingTimezone.get(2) + 1;
        int dayOfMonth = calendarUsingTimezone.get(5);
        return new byte[]{(byte) (year / 10), (byte) (year % 10), (byte) (month / 10), (byte) (month % 10), (byte) (dayOfMonth / 10), (byte) (dayOfMonth % 10)};
    }

    public CvcDate(CertificateType type, byte[] data) {
        super(type);
        if (data.length != 6) {
            throw new IllegalArgumentException("data argument must have length 6, was " + data.length);
        }
        // Each byte is one decimal digit, so year digits 2,5 give 2025. The month is made
        // zero-based for Calendar.
        int year = (data[0] * 10) + 2000 + data[1];
        int month = ((data[2] * 10) + data[3]) - 1;
        int dayOfMonth = (data[4] * 10) + data[5];
        Calendar calendarUsingTimezone = Calendar.getInstance(GMT_ZONE);
        calendarUsingTimezone.clear();
        int hour;
        int min;
        int sec;
        // An effective date starts the day, and other dates end it at 23:59:59, so the whole final
        // day counts.
        if (type == CertificateType.EFFECTIVE_DATE) {
            hour = 0;
            min = 0;
            sec = 0;
        }
        else {
            hour = 23;
            min = 59;
            sec = 59;
        }

        calendarUsingTimezone.set(year, month, dayOfMonth, hour, min, sec);
        this.date = calendarUsingTimezone.getTime();
    }
}
