/*
 * Builder-made criteria for listing templates by app type, keyword and two boxed flags.
 */
package com.veldevel.ocp.alarm.metadb.repo.model;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class QueryAlarmTemplateReq {

    private String appType;

    private String keyword;

    private Boolean builtIn;

    private Boolean enabled;
}
