/*
 * Mutable Lombok data object for one audit event. AuditEventSLSService turns each instance into a
 * JSON record keyed by its property names. There, its status and endTime are overwritten by the
 * values passed for the whole batch, so only the values given for the batch are sent.
 */
package com.veldevel.ocp.service.audit.model.param;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import java.time.OffsetDateTime;

import lombok.Data;

/** An audit event to record. role and aliUid are only filled under apsara audit. */
@Data
public class CreateAuditEventParam {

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
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private String role;
    private String aliUid;
}
