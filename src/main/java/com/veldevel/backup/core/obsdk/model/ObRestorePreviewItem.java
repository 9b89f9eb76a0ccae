package com.veldevel.backup.core.obsdk.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

/** One backup piece a restore would read, as the restore preview lists it. */
@Data
@AllArgsConstructor
public class ObRestorePreviewItem {

    private String type;
    private Long id;
    private String path;
    private OffsetDateTime endTime;
}
