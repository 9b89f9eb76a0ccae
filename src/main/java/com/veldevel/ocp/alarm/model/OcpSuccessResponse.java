package com.veldevel.ocp.alarm.model;

import lombok.Data;

/**
 * The legacy alarm envelope without data.
 */
@Data
public class OcpSuccessResponse {

    private boolean successful;
}
