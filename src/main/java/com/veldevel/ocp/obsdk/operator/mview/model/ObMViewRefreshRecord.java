package com.veldevel.ocp.obsdk.operator.mview.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** One refresh of a materialized view, elapsed time in seconds. */
@Data
public class ObMViewRefreshRecord {

    private String mvOwner;

    private String mvName;

    private Long refreshId;

    private String refreshMethod;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Double elapsedTime;

    private Long initialNumRows;

    private Long finalNumRows;

    /**
     * A primitive, so it is false unless set, while the boxed fields stay null when absent.
     */
    private boolean timeout;
}
