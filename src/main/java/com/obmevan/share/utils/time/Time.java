/*
 * Holds a duration as whole milliseconds, converted by TimeUnit.toMillis. So of(2, MINUTES) is
 * 120000, sub-millisecond parts are dropped, and overflow clamps to the long range.
 */
package com.obmevan.share.utils.time;

import java.util.concurrent.TimeUnit;

public class Time {
    public static class VO {
        public static class Duration {
            private final long _millis;

            private Duration(long millis) {
                _millis = millis;
            }

            public static Duration of(long amount, TimeUnit unit) {
                return new Duration(unit.toMillis(amount));
            }

            public long toMillis() {
                return _millis;
            }
        }
    }
}
