/*
 * Repairs from the host's newest CHECK report, not from a fresh check, so a check must have been
 * saved first. Its REPAIR report keeps the check's product types and holds only what the agent
 * answered for the failed items.
 */
package com.veldevel.ocp.compute.checker.task;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.checker.SystemCheckerServiceImpl;
import com.veldevel.ocp.compute.checker.entity.SystemCheckReportEntity;
import com.veldevel.ocp.compute.checker.model.SystemCheckItem;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Has the host's agent repair the failed items of the host's last check and keeps the repair report. */
@Component
public class RepairSystemSubtask implements Subtask {

    @Autowired
    private HostService hostService;
    @Autowired
    private HostAgentClient agentClient;
    @Autowired
    private SystemCheckerServiceImpl systemCheckerService;

    @Override
    public void run(TaskContext context) throws Exception {
        HostEntity host = hostService.nullSafeGetHostEntity(context.getLong("hostId"));
        SystemCheckReportEntity check = systemCheckerService.lastReport(host.getId(), SystemCheckerServiceImpl.CHECK);
        List<SystemCheckItem> failed = systemCheckerService.readItems(check.getItems()).stream()
                .filter(item -> !item.getPassed()).toList();
        // With nothing failed, the agent is not called and the report is saved with no items and
        // passed true, since allMatch holds on an empty list.
        List<SystemCheckItem> repaired = failed.isEmpty() ? List.of() : Arrays.asList(agentClient.convert(
                agentClient.post(host.getInnerIpAddress(), "system/repair", Map.of("items", failed)),
                SystemCheckItem[].class));
        // For a repair, passed means every returned item has repaired set.
        systemCheckerService.saveReport(host.getId(), SystemCheckerServiceImpl.REPAIR, context.getTaskId(),
                check.getProductTypes(), repaired.stream().allMatch(SystemCheckItem::getRepaired), repaired);
        // Counts every item the agent answered for, repaired or not.
        context.log("{} failed items repaired on {}", repaired.size(), host.getInnerIpAddress());
    }
}
