/*
 * Immutable criteria for querying alarm filters, made with the Lombok builder; targets can be
 * given both as a list and as JSON text.
 */
package com.veldevel.ocp.alarm.metadb.repo.model;

import com.veldevel.ocp.alarm.model.OcpAlarmFilter;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class QueryAlarmFilterRequest {

    private String appType;

    private String scope;

    private String createdBy;

    private String keyword;

    private List<String> targets;

    private String targetJson;

    private OcpAlarmFilter.AlarmFilterStatus status;
}
