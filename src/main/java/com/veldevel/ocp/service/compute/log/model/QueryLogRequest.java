/*
 * Log query parameters. Bean validation accepts a line count of 1 to 10000, or null.
 */
package com.veldevel.ocp.service.compute.log.model;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.Data;

@Data
public class QueryLogRequest {

    private String fileName;
    private String keyword;
    @Min(1)
    @Max(10000)
    private Integer lines;
}
