/*
 * Wraps a single EventType in a Lombok data object filled through its all-arguments constructor.
 */
package com.veldevel.ocp.service.audit.model;

import com.veldevel.ocp.core.constant.audit.EventType;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AuditEventModule {

    private EventType eventType;
}
