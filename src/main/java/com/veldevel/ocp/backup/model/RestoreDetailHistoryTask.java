/*
 * A restore history row plus destination and backup set text; equality counts inherited fields.
 */
package com.veldevel.ocp.backup.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RestoreDetailHistoryTask extends RestoreHistoryTask {

    private String backupDest;
    private String backupSetList;
}
