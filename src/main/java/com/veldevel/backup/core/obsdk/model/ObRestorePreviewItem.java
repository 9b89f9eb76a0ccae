/*
 * One restore preview entry: type, id, path and end time, with Lombok accessors and an all-fields
 * constructor.
 */
package com.veldevel.backup.core.obsdk.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ObRestorePreviewItem {

    private String type;
    private Long id;
    private String path;
    private OffsetDateTime endTime;
}
