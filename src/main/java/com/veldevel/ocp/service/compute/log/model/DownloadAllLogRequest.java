/*
 * Carries the list of host ids for a request; Lombok @Data generates the accessors.
 */
package com.veldevel.ocp.service.compute.log.model;

import java.util.List;

import lombok.Data;

@Data
public class DownloadAllLogRequest {

    private List<Long> hostIds;
}
