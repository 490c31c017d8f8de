// Stand-in for ChatKit's DateFormatter (not served by any registry): day checks and date templates.
package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    public interface Formatter {
        String format(Date date);
    }

    public enum Template {
        STRING_DAY_MONTH_YEAR("d MMMM yyyy"),
        TIME("HH:mm");

        private final String template;

        Template(String template) {
            this.template = template;
        }

        public String get() {
            return template;
        }
    }

    /**
     * A null date throws here, in SimpleDateFormat.format, whereas ChatKit's DateFormatter returns
     * an empty string for a null date.
     */
    public static String format(Date date, Template template) {
        return new SimpleDateFormat(template.get(), Locale.getDefault()).format(date);
    }

    public static boolean isToday(Date date) {
        return isDaysAgo(date, 0);
    }

    public static boolean isYesterday(Date date) {
        return isDaysAgo(date, 1);
    }

    private static boolean isDaysAgo(Date date, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return f.format(date).equals(f.format(day.getTime()));
    }
}
