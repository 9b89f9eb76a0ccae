package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.perf.sql.McOutlineService;
import com.veldevel.ocp.perf.sql.diag.model.Outline;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The outlines created and dropped on a cluster's tenants in a time range. */
@Service
public class OutlineService {

    @Autowired
    private McOutlineService mcOutlineService;

    /**
     * Same cluster and range, result returned unchanged.
     */
    public List<Outline> getOutlineHistory(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime) {
        return mcOutlineService.getOutlineHistory(clusterId, startTime, endTime);
    }
}
