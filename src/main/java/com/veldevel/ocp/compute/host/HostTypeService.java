package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateHostTypeRequest;
import com.veldevel.ocp.compute.host.param.UpdateHostTypeRequest;
import com.veldevel.ocp.core.model.host.HostType;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Host types in the metadb; names are unique and a type that hosts have cannot be deleted. */
public interface HostTypeService {

    Page<HostType> findAll(Pageable pageable);

    HostType createHostType(CreateHostTypeRequest request);

    /**
     * Throws not found for an unknown id instead of returning null.
     */
    HostType findHostType(long id);

    /**
     * Fails while any host still has this type.
     */
    void deleteHostType(Long id);

    HostType updateHostType(long id, UpdateHostTypeRequest request);
}
