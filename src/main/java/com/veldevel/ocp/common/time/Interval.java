/*
 * Record of a start and end instant; nothing checks their order.
 */
package com.veldevel.ocp.common.time;

import java.time.Instant;

public record Interval(Instant start, Instant end) {

    public static Interval of(Instant start, Instant end) {
        return new Interval(start, end);
    }
}
