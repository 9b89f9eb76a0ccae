/*
 * Keeps raw totals and assigned amounts; the percent getters derive shares each time they are
 * read, and add accumulates another set field by field.
 */
package com.veldevel.ocp.obops.resource.model;

import lombok.Data;

/** CPU cores, memory and disk: the total capacity, what units are assigned, and the assigned share in percent. */
@Data
public class ResourceStats {

    private double cpuCoreTotal;

    private double cpuCoreAssigned;

    private long memoryTotalBytes;

    private long memoryAssignedBytes;

    private long diskTotalBytes;

    private long diskAssignedBytes;

    /**
     * Null when there is no CPU capacity.
     */
    public Double getCpuCoreAssignedPercent() {
        return percent(cpuCoreAssigned, cpuCoreTotal);
    }

    public Double getMemoryAssignedPercent() {
        return percent(memoryAssignedBytes, memoryTotalBytes);
    }

    public Double getDiskAssignedPercent() {
        return percent(diskAssignedBytes, diskTotalBytes);
    }

    /**
     * Adds every total and assigned field of other, as when summing servers into a cluster;
     * other's percentages are not used.
     */
    public void add(ResourceStats other) {
        cpuCoreTotal += other.cpuCoreTotal;
        cpuCoreAssigned += other.cpuCoreAssigned;
        memoryTotalBytes += other.memoryTotalBytes;
        memoryAssignedBytes += other.memoryAssignedBytes;
        diskTotalBytes += other.diskTotalBytes;
        diskAssignedBytes += other.diskAssignedBytes;
    }

    /**
     * Rounds to two decimals, and returns null for a zero or negative total. For example, 1 of 3
     * cores gives round(3333.33) = 3333, then 33.33.
     */
    private static Double percent(double part, double total) {
        return total <= 0 ? null : Math.round(part * 10000 / total) / 100.0;
    }
}
