package com.veldevel.ocp.obsdk.operator.mview.model;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * One refresh of a materialized view (DBA_MVREF_STATS), elapsed time in seconds; timeout when it ran for the
 * tenant's query timeout or longer.
 */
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

    private boolean timeout;
}
