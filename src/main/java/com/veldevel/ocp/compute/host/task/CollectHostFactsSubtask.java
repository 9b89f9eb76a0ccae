/*
 * Fills in a host's hardware and OS facts: it loads the host named by the context's hostId, runs
 * one SSH command through HostShell, and saves the parsed output on the host.
 */
package com.veldevel.ocp.compute.host.task;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceImpl;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Signs in on the host over SSH and records its hostname, kernel, CPUs, memory and OS. */
@Component
public class CollectHostFactsSubtask implements Subtask {

    /**
     * Each part prints one line, in the order the parser reads them: hostname, kernel release, CPU
     * count, MemTotal in kB, then PRETTY_NAME, which sourcing os-release defines in the same
     * shell.
     */
    static final String FACTS_COMMAND = "cat /proc/sys/kernel/hostname; uname -r; nproc; "
            + "awk '/MemTotal/ {print $2}' /proc/meminfo; . /etc/os-release; echo \"$PRETTY_NAME\"";

    @Autowired
    private HostService hostService;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostShell hostShell;

    @Override
    public void run(TaskContext context) {
        HostEntity host = hostService.nullSafeGetHostEntity(context.getLong("hostId"));
        context.log("connect to {}:{} over SSH", host.getInnerIpAddress(), host.getSshPort());
        // Line i of the output is fact i; fewer than five lines fail with an index error.
        String[] facts = hostShell.run(host, FACTS_COMMAND).getOutput().trim().split("\n");
        // MemTotal comes in kB and is stored in bytes, so 16303412 kB becomes 16694693888; a
        // non-numeric count or size throws NumberFormatException.
        HostServiceImpl.setFacts(host, facts[0].trim(), facts[1].trim(), Integer.parseInt(facts[2].trim()),
                Long.parseLong(facts[3].trim()) * 1024, facts[4].trim());
        hostRepository.save(host);
        context.log("host {}: {} kernel {}, {} CPUs", host.getHostname(), host.getOperatingSystem(),
                host.getKernel(), host.getCpuCount());
    }
}
