package com.veldevel.ocp.backup.model.dto;

import lombok.Data;

/**
 * The default configuration of a backup agent service.
 */
@Data
public class DefaultConfigTemplate {
}
