/*
 * Turns a named time frame into a start and an end instant in epoch milliseconds. The four LAST_
 * constants ignore their arguments. Each counts back from the current moment, worked out anew on
 * every call, and ends at now. Only RANGE uses the dates it is given.
 */
package com.torrotro.xlrelease.views;

import java.util.Date;

import org.joda.time.DateTime;

public enum TimeFrame {

    LAST_MONTH {
        @Override
        public long getStartDate(Date from) {
            return new DateTime().minusMonths(1).getMillis();
        }

        @Override
        public long getEndDate(Date to) {
            return new Date().getTime();
        }
    },
    LAST_THREE_MONTHS {
        @Override
        public long getStartDate(Date from) {
            return new DateTime().minusMonths(3).getMillis();
        }

        @Override
        public long getEndDate(Date to) {
            return new Date().getTime();
        }
    },
    LAST_SIX_MONTHS {
        @Override
        public long getStartDate(Date from) {
            return new DateTime().minusMonths(6).getMillis();
        }

        @Override
        public long getEndDate(Date to) {
            return new Date().getTime();
        }
    },
    LAST_YEAR {
        @Override
        public long getStartDate(Date from) {
            return new DateTime().minusYears(1).getMillis();
        }

        @Override
        public long getEndDate(Date to) {
            return new Date().getTime();
        }
    },
    RANGE {
        @Override
        public long getStartDate(Date from) {
            // A null start gives 0, the epoch, so the range has no lower limit.
            return from != null ? from.getTime() : 0;
        }

        @Override
        public long getEndDate(Date to) {
            // A null end falls back to the current time.
            return to != null ? to.getTime() : new Date().getTime();
        }
    };

    /**
     * Holds the name of the LAST_SIX_MONTHS constant as text.
     */
    public static final String DEFAULT_TIME_FRAME = "LAST_SIX_MONTHS";

    public abstract long getStartDate(Date from);

    public abstract long getEndDate(Date to);
}
