/*
 * One scrape target, set whole by the constructor: host id, endpoint kind, port, HTTP path and
 * scrape interval. OcpExporterServiceImpl fills the interval in seconds.
 */
package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.monitor.constants.ExporterType;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OcpExporterAddr {

    private Long hostId;

    private ExporterType exporterType;

    private Integer port;

    private String path;

    private Integer scrapeInterval;
}
