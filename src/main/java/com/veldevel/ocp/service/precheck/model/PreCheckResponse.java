package com.veldevel.ocp.service.precheck.model;

import lombok.Data;

/**
 * A pre-check run and the results of its checks.
 */
@Data
public class PreCheckResponse {
}
