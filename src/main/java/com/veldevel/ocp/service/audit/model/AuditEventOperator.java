/*
 * Pairs an operator's id with their name, both set through the constructor.
 */
package com.veldevel.ocp.service.audit.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AuditEventOperator {

    private Long operatorId;
    private String operatorName;
}
