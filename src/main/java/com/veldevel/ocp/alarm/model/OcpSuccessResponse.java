/*
 * Carries only a flag telling whether an operation succeeded.
 */
package com.veldevel.ocp.alarm.model;

import lombok.Data;

@Data
public class OcpSuccessResponse {

    private boolean successful;
}
