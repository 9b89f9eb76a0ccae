/*
 * A list of metric descriptions filled by the all-args constructor; unlike OcpContents it has no
 * total count.
 */
package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OcpAlarmMetricMetas {

    private List<OcpAlarmMetricMeta> contents;
}
