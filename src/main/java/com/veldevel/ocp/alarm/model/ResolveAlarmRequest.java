/*
 * Body of a resolve request, carrying only a free-text comment with no constraint on it.
 */
package com.veldevel.ocp.alarm.model;

import lombok.Data;

@Data
public class ResolveAlarmRequest {

    private String comment;
}
