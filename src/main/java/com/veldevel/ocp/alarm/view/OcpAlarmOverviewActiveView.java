/*
 * Lombok @Data holder for a single list of OcpAlarmOverviewSubTopInfo entries.
 */
package com.veldevel.ocp.alarm.view;

import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;

import java.util.List;

import lombok.Data;

@Data
public class OcpAlarmOverviewActiveView {

    private List<OcpAlarmOverviewSubTopInfo> contents;
}
