/*
 * Holds an alarm id with a type, a list of receivers and a message id; Lombok supplies a builder
 * and both constructors.
 */
package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmResp {

    private Long alarmId;

    private String type;

    private List<String> receivers;

    private String messageId;
}
