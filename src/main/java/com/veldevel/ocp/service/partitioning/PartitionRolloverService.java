package com.veldevel.ocp.service.partitioning;

/** Rolls over the partitions of the program's own time-partitioned tables, a partition a day. */
public interface PartitionRolloverService {

    /** Adds each table's coming partitions and drops those past its preserve days, partitioning it at first. */
    void watchAll();
}
