/*
 * Builder-made criteria for listing alarm rules; the Boolean flags are boxed, so they may be left
 * null.
 */
package com.veldevel.ocp.alarm.metadb.repo.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class QueryAlarmRuleReq {

    private String appType;

    private String scope;

    private List<String> targets;

    private String targetJson;

    private List<Integer> levels;

    private String keyword;

    private Boolean isBuildIn;

    private Boolean isEnabled;
}
