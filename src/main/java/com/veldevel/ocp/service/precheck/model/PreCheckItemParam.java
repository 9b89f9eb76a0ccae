package com.veldevel.ocp.service.precheck.model;

import lombok.Data;

/**
 * A check of a pre-check scenario.
 */
@Data
public class PreCheckItemParam {
}
