package com.veldevel.ocp.service.audit.model;

import com.veldevel.ocp.core.constant.audit.EventType;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A module (event type) that has audited operations on record. */
@Data
@AllArgsConstructor
public class AuditEventModule {

    private EventType eventType;
}
