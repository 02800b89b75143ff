package com.garletia.common.time;

import java.util.Date;

/**
 * Says how long before or after a reference time (now by default) a date is: "moments ago",
 * "3 minutes ago", "2 hours ago", "5 days ago", "3 minutes from now".
 */
public class PrettierTime {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private Date reference;

    public void setReference(Date reference) {
        this.reference = reference;
    }

    public String format(Date date) {
        long ref = reference != null ? reference.getTime() : System.currentTimeMillis();
        long diff = ref - date.getTime();
        String suffix = diff >= 0 ? " ago" : " from now";
        diff = Math.abs(diff);

        if (diff < MINUTE) {
            return "moments" + suffix;
        } else if (diff < HOUR) {
            return count(diff / MINUTE, "minute") + suffix;
        } else if (diff < DAY) {
            return count(diff / HOUR, "hour") + suffix;
        }
        return count(diff / DAY, "day") + suffix;
    }

    private static String count(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }
}
