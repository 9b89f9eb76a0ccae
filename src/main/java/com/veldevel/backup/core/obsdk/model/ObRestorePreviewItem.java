package com.veldevel.backup.core.obsdk.model;

import lombok.Data;

/**
 * One backup piece a restore would read, as the restore preview lists it.
 */
@Data
public class ObRestorePreviewItem {
}
