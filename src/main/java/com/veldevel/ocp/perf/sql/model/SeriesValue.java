/*
 * One point of a series: a time and a double value.
 */
package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SeriesValue {

    private OffsetDateTime time;

    private double value;
}
