/*
 * Holds one named backup setting with its default value and the list of options that can be
 * chosen.
 */
package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BackupAdvancedConfigResp {

    private String name;
    private String defaultValue;
    private List<String> options;
}
