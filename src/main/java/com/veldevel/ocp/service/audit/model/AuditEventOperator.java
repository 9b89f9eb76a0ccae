package com.veldevel.ocp.service.audit.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A user who has audited operations on record. */
@Data
@AllArgsConstructor
public class AuditEventOperator {

    private Long operatorId;
    private String operatorName;
}
