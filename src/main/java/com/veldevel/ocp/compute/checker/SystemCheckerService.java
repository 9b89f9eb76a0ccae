package com.veldevel.ocp.compute.checker;

import com.veldevel.ocp.compute.checker.enums.ProductType;
import com.veldevel.ocp.compute.checker.model.CheckSystemInfoReport;
import com.veldevel.ocp.compute.checker.model.RepairSystemInfoReport;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

/** Checks a host's OS against the requirements of product types, and repairs what failed, as tasks. */
public interface SystemCheckerService {

    /**
     * Starts a task that checks the host against the requirements of all the given product types
     * together.
     */
    TaskInstance checkSystemInfo(Long hostId, List<ProductType> productTypes);

    /** Repairs the failed items of the host's last check. */
    TaskInstance repairSystem(Long hostId);

    /** Checks, repairs what failed, and checks again. */
    TaskInstance checkAndRepairSystemInfo(Long hostId, List<ProductType> productTypes);

    /**
     * The host's newest check report, with the host's current check status; NotFoundException when
     * the host was never checked.
     */
    CheckSystemInfoReport getCheckSystemInfoReport(Long hostId);

    /**
     * The host's newest repair report; NotFoundException when there is none.
     */
    RepairSystemInfoReport getRepairSystemInfoReport(Long hostId);

    /** Lets the host be used although its check failed. */
    void ignoreSystemChecker(Long hostId);
}
