/*
 * Lombok @Data bean with a materialized view's owner, name, defining query, refresh method and
 * mode, and last refresh type and times.
 */
package com.veldevel.ocp.obsdk.operator.mview.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ObMView {

    private String owner;

    private String mviewName;

    private String query;

    private String refreshMethod;

    private String refreshMode;

    private String lastRefreshType;

    private OffsetDateTime lastRefreshDate;

    private OffsetDateTime lastRefreshEndTime;
}
