/*
 * Mutable Lombok record of one stored audit event. Unlike CreateAuditEventParam it carries an id
 * and a list of task ids, and it has no role or aliUid.
 */
package com.veldevel.ocp.service.audit.model;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class AuditEventHistory {

    private Long id;
    private EventType eventType;
    private String eventName;
    private String operation;
    private ResourceType resourceType;
    private Long resourceId;
    private String resourceName;
    private String eventInfo;
    private Long operatorId;
    private String operatorName;
    private EventStatus status;
    private String failedReason;
    private List<Long> taskIds;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
