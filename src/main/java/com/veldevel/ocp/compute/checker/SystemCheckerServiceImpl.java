/*
 * Runs host OS checks and repairs as tasks and serves their stored reports. Each task method first
 * resolves the host, then submits subtasks with the host id and the product type names joined by
 * commas. The subtasks call back into saveReport, lastReport and readItems, which is why those are
 * public. Reports are rows that hold their items as JSON text, one row per run, and the newest row
 * of a type is the one read.
 */
package com.veldevel.ocp.compute.checker;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.compute.checker.entity.SystemCheckReportEntity;
import com.veldevel.ocp.compute.checker.enums.ProductType;
import com.veldevel.ocp.compute.checker.model.CheckSystemInfoReport;
import com.veldevel.ocp.compute.checker.model.RepairSystemInfoReport;
import com.veldevel.ocp.compute.checker.model.SystemCheckItem;
import com.veldevel.ocp.compute.checker.repo.SystemCheckReportRepository;
import com.veldevel.ocp.compute.checker.task.CheckSystemSubtask;
import com.veldevel.ocp.compute.checker.task.RepairSystemSubtask;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SystemCheckerServiceImpl implements SystemCheckerService {

    /**
     * Report types as stored in reportType; lower-cased, they name the type in NotFoundException.
     */
    public static final String CHECK = "CHECK";
    public static final String REPAIR = "REPAIR";

    private final HostService hostService;
    private final HostRepository hostRepository;
    private final SystemCheckReportRepository reportRepository;
    private final TaskInstanceManager taskInstanceManager;
    private final ObjectMapper objectMapper;

    @Override
    public TaskInstance checkSystemInfo(Long hostId, List<ProductType> productTypes) {
        return submit("Check OS of host ", hostId, productTypes, List.of(CheckSystemSubtask.class));
    }

    @Override
    public TaskInstance repairSystem(Long hostId) {
        // Fails with NotFoundException when the host has no check report, before any task is
        // submitted. productTypes is empty because the repair subtask takes them from that report.
        getCheckSystemInfoReport(hostId);
        return submit("Repair OS of host ", hostId, List.of(), List.of(RepairSystemSubtask.class));
    }

    @Override
    public TaskInstance checkAndRepairSystemInfo(Long hostId, List<ProductType> productTypes) {
        // The order matters: the repair reads the check report the first subtask just saved, and
        // the second check sets the host's status again after the repair.
        return submit("Check and repair OS of host ", hostId, productTypes,
                List.of(CheckSystemSubtask.class, RepairSystemSubtask.class, CheckSystemSubtask.class));
    }

    private TaskInstance submit(String name, Long hostId, List<ProductType> productTypes,
            List<Class<? extends Subtask>> subtasks) {
        HostEntity host = hostService.nullSafeGetHostEntity(hostId);
        // Example: OB_SERVER and OB_PROXY become the parameter "OB_SERVER,OB_PROXY", which the
        // check subtask splits again.
        return taskInstanceManager.submit(name + host.getInnerIpAddress(), Map.of("hostId", hostId,
                "productTypes", productTypes.stream().map(Enum::name).collect(Collectors.joining(","))), subtasks);
    }

    @Override
    public CheckSystemInfoReport getCheckSystemInfoReport(Long hostId) {
        HostEntity host = hostService.nullSafeGetHostEntity(hostId);
        SystemCheckReportEntity entity = lastReport(hostId, CHECK);
        CheckSystemInfoReport report = new CheckSystemInfoReport();
        report.setHostId(hostId);
        report.setTaskId(entity.getTaskId());
        // Split back from the comma-joined names stored at save time.
        report.setProductTypes(Arrays.asList(entity.getProductTypes().split(",")));
        // A null passed reads as false.
        report.setPassed(Boolean.TRUE.equals(entity.getPassed()));
        // Taken from the host now, not from the report, so after ignoreSystemChecker it reads
        // IGNORED while passed stays false.
        report.setStatus(host.getSystemCheckStatus());
        report.setItems(readItems(entity.getItems()));
        report.setCreateTime(entity.getCreateTime());
        return report;
    }

    @Override
    public RepairSystemInfoReport getRepairSystemInfoReport(Long hostId) {
        hostService.nullSafeGetHostEntity(hostId);
        SystemCheckReportEntity entity = lastReport(hostId, REPAIR);
        RepairSystemInfoReport report = new RepairSystemInfoReport();
        report.setHostId(hostId);
        report.setTaskId(entity.getTaskId());
        report.setItems(readItems(entity.getItems()));
        report.setCreateTime(entity.getCreateTime());
        return report;
    }

    @Override
    public void ignoreSystemChecker(Long hostId) {
        HostEntity host = hostService.nullSafeGetHostEntity(hostId);
        // Only the host's status changes; its reports stay as they were.
        host.setSystemCheckStatus("IGNORED");
        hostRepository.save(host);
    }

    /** The host's last report of the type; NotFoundException when there is none. */
    public SystemCheckReportEntity lastReport(Long hostId, String type) {
        // The highest id wins, so the latest saved report of the type is returned.
        return reportRepository.findFirstByHostIdAndReportTypeOrderByIdDesc(hostId, type).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMPUTE_SYSTEM_CHECK_REPORT_NOT_FOUND, hostId,
                        type.toLowerCase()));
    }

    /** Keeps the report of the host's check or repair (type) that the task ran. */
    @SneakyThrows
    public void saveReport(Long hostId, String type, Long taskId, String productTypes, boolean passed,
            List<SystemCheckItem> items) {
        SystemCheckReportEntity report = new SystemCheckReportEntity();
        report.setHostId(hostId);
        report.setReportType(type);
        report.setTaskId(taskId);
        report.setProductTypes(productTypes);
        report.setPassed(passed);
        // @SneakyThrows lets a Jackson failure here escape unchecked, and no row is saved then.
        report.setItems(objectMapper.writeValueAsString(items));
        report.setCreateTime(OffsetDateTime.now());
        reportRepository.save(report);
    }

    @SneakyThrows
    public List<SystemCheckItem> readItems(String json) {
        // The type in the diamond comes from the return type, so the JSON must be an array of
        // items.
        return objectMapper.readValue(json, new TypeReference<>() {});
    }
}
