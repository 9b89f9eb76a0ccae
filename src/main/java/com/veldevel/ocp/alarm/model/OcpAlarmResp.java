package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a sent alarm message became: where it went and the id the outside service gave it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmResp {

    private Long alarmId;

    private String type;

    private List<String> receivers;

    /**
     * The SMTP Message-ID of a mail, or the id the message gateway answered.
     */
    private String messageId;
}
