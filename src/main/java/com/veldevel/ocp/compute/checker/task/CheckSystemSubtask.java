/*
 * Runs inside a submitted task. It merges the requirements of the named product types and posts
 * them to the host's agent. From the agent's answer it saves a CHECK report and sets the host's
 * check status to PASSED or FAILED.
 */
package com.veldevel.ocp.compute.checker.task;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.checker.SystemCheckerServiceImpl;
import com.veldevel.ocp.compute.checker.enums.ProductType;
import com.veldevel.ocp.compute.checker.model.SystemCheckItem;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Has the host's agent check the requirements of the task's product types and keeps the report. */
@Component
public class CheckSystemSubtask implements Subtask {

    @Autowired
    private HostService hostService;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostAgentClient agentClient;
    @Autowired
    private SystemCheckerServiceImpl systemCheckerService;

    @Override
    public void run(TaskContext context) throws Exception {
        HostEntity host = hostService.nullSafeGetHostEntity(context.getLong("hostId"));
        String productTypes = context.get("productTypes");
        Map<String, SystemCheckItem> items = new LinkedHashMap<>();
        // productTypes must hold names as Enum.name wrote them, since valueOf is case-sensitive.
        for (String type : productTypes.split(",")) {
            for (SystemCheckItem item : ProductType.valueOf(type).getRequirements()) {
                // Items of several types share a key made of kind and name, and the one with the
                // larger expected number stays. Example: OB_SERVER and OB_PROXY give 5 + 3 items,
                // and both ask for Max open files 655350, so 7 are sent.
                items.merge(item.getType() + ":" + item.getName(), item, (a, b) -> a.getExpected() != null
                        && Long.parseLong(a.getExpected()) >= Long.parseLong(b.getExpected()) ? a : b);
            }
        }
        List<SystemCheckItem> results = Arrays.asList(agentClient.convert(agentClient.post(
                host.getInnerIpAddress(), "system/check", Map.of("items", items.values())), SystemCheckItem[].class));
        // An empty answer counts as passed.
        boolean passed = results.stream().allMatch(SystemCheckItem::getPassed);
        systemCheckerService.saveReport(host.getId(), SystemCheckerServiceImpl.CHECK, context.getTaskId(),
                productTypes, passed, results);
        // Set after the report is saved, and it replaces any earlier status, IGNORED included.
        host.setSystemCheckStatus(passed ? "PASSED" : "FAILED");
        hostRepository.save(host);
        // Logs passed items out of the total, for example 6 of 7.
        context.log("{} of {} requirements met on {}", results.stream().filter(SystemCheckItem::getPassed).count(),
                results.size(), host.getInnerIpAddress());
    }
}
