/*
 * Reads stored ASH reports back as AshReport objects by parsing their JSON data. It returns either
 * the newest report or one checked against its cluster and tenant.
 */
package com.veldevel.ocp.perf.ash;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.perf.ash.model.AshReport;
import com.veldevel.ocp.perf.ash.monitordb.repository.AshReportRepository;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The data of ASH reports. */
@Service
public class ObAshDebugService {

    @Autowired
    private ObAshService ashService;
    @Autowired
    private AshReportRepository reportRepository;
    @Autowired
    private ObjectMapper objectMapper;

    /** The data of the latest report. */
    @SneakyThrows(JsonProcessingException.class)
    public AshReport getAshReport() {
        // The newest report is the one with the highest id; NotFound when there is none. A JSON
        // error is rethrown unchecked by @SneakyThrows.
        return objectMapper.readValue(reportRepository.findFirstByOrderByIdDesc().orElseThrow(() ->
                new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ASH report")).getData(), AshReport.class);
    }

    @SneakyThrows(JsonProcessingException.class)
    public AshReport getReportData(Long clusterId, Long tenantId, Long reportId) {
        // get gives NotFound when the report is missing or belongs to another cluster or tenant.
        return objectMapper.readValue(ashService.get(clusterId, tenantId, reportId).getData(), AshReport.class);
    }
}
