package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.compute.host.param.UpdateRegionRequest;
import com.veldevel.ocp.core.model.host.Region;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Regions in the metadb; names are unique and a region with IDCs cannot be deleted. */
public interface RegionService {

    Page<Region> findAll(Pageable pageable);

    Region createRegion(CreateRegionRequest request);

    /**
     * Unknown ids throw not found; the result is never null.
     */
    Region findRegion(Long id);

    /**
     * Blocked while any IDC points at the region.
     */
    void deleteRegion(long id);

    Region updateRegion(long id, UpdateRegionRequest request);
}
