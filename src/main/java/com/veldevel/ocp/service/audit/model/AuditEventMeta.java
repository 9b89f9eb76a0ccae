/*
 * Lombok @Data holder of the seven audit settings of one method.
 */
package com.veldevel.ocp.service.audit.model;

import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import lombok.Data;

/** How one controller method is audited; see AuditEventMetaEntity. */
@Data
public class AuditEventMeta {

    private String methodSignature;
    private String eventName;
    private EventType eventType;
    private ResourceType resourceType;
    private String operation;
    private String resourceIdentifier;
    /**
     * A primitive boolean, so it is false unless set.
     */
    private boolean enabled;
}
