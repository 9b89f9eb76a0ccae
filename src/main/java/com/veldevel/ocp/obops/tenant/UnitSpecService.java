package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.common.model.UnitSpec;
import com.veldevel.ocp.obops.tenant.model.UnitSpecLimitRule;
import com.veldevel.ocp.obops.tenant.param.CreateUnitSpecParam;
import com.veldevel.ocp.obops.tenant.param.ModifyUnitSpecParam;
import com.veldevel.ocp.obops.tenant.param.QueryUnitSpecParam;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Unit specs in the metadb; one past the platform's limit rule is refused. */
public interface UnitSpecService {

    /**
     * Refused unless CPU and memory keep the platform's limit rule.
     */
    UnitSpec createUnitSpec(CreateUnitSpecParam param);

    /**
     * Throws NotFoundException for an unknown id.
     */
    void deleteUnitSpec(Long specId);

    /**
     * Copies the param over the stored spec, then checks the platform's limit rule as create does.
     */
    UnitSpec modifyUnitSpec(Long specId, ModifyUnitSpecParam param);

    Page<UnitSpec> listUnitSpec(QueryUnitSpecParam param, Pageable pageable);

    /** The platform's bounds for a null clusterId. */
    UnitSpecLimitRule getUnitSpecLimitRule(Long clusterId);
}
