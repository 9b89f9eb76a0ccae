package com.veldevel.ocp.obops.common.model;

import lombok.Data;

/**
 * A character set and its collations.
 */
@Data
public class Charset {
}
