package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.UpdateIdcRequest;
import com.veldevel.ocp.core.model.host.Idc;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** IDCs of regions in the metadb; names are unique and an IDC with hosts cannot be deleted. */
public interface IdcService {

    /** All IDCs, or only those that are not availability zones when nonAzone is true. */
    Page<Idc> findAll(Pageable pageable, Boolean nonAzone);

    /**
     * The region must exist and no other IDC may already hold the name.
     */
    Idc createIdc(CreateIdcRequest request);

    /**
     * Throws not found for an unknown id; never returns null.
     */
    Idc nullSafeGetIdc(long id);

    void deleteIdc(long id);

    Idc updateIdc(long id, UpdateIdcRequest request);
}
