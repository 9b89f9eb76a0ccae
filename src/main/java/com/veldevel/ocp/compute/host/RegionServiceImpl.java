/*
 * Manages regions in the metadb, turning entities into the Region model. Names are kept unique by
 * one check shared by create and update, which ignores only the row being updated. Delete loads
 * the region first and refuses while IdcRepository reports IDCs in it, so a region can be removed
 * only after its IDCs.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.compute.host.param.UpdateRegionRequest;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.RegionRepository;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.obops.common.Beans;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RegionServiceImpl implements RegionService {

    private final RegionRepository regionRepository;

    private final IdcRepository idcRepository;

    @Override
    public Page<Region> findAll(Pageable pageable) {
        return regionRepository.findAll(pageable).map(RegionServiceImpl::toModel);
    }

    @Override
    public Region createRegion(CreateRegionRequest request) {
        checkNameFree(request.getName(), null);
        RegionEntity entity = new RegionEntity();
        BeanUtils.copyProperties(request, entity);
        entity.setCreateTime(OffsetDateTime.now());
        // Both stamps take the same instant by copying create time instead of reading the clock
        // twice.
        entity.setUpdateTime(entity.getCreateTime());
        return toModel(regionRepository.save(entity));
    }

    @Override
    public Region findRegion(Long id) {
        return toModel(nullSafeGet(id));
    }

    @Override
    public void deleteRegion(long id) {
        RegionEntity entity = nullSafeGet(id);
        // Runs after the load, so an unknown id fails as not found, not as in use.
        if (idcRepository.existsByRegionId(id)) {
            throw new IllegalArgumentException(ErrorCodes.COMPUTE_RESOURCE_IN_USE, "Region", entity.getName(), "IDCs");
        }
        regionRepository.delete(entity);
    }

    @Override
    public Region updateRegion(long id, UpdateRegionRequest request) {
        // Loaded before the name check, so a missing region gives not found even when the new name
        // also clashes.
        RegionEntity entity = nullSafeGet(id);
        checkNameFree(request.getName(), id);
        // Spring's BeanUtils copies all matching properties of the request onto the loaded entity,
        // null values included.
        BeanUtils.copyProperties(request, entity);
        entity.setUpdateTime(OffsetDateTime.now());
        return toModel(regionRepository.save(entity));
    }

    private void checkNameFree(String name, Long id) {
        // A null id on create equals no row, so every match is a conflict; on update, region 3
        // keeping its own name finds itself and is filtered out.
        regionRepository.findByName(name).filter(r -> !r.getId().equals(id)).ifPresent(r -> {
            throw new OcpException(ErrorCodes.COMPUTE_RESOURCE_ALREADY_EXISTS, "Region", name);
        });
    }

    private RegionEntity nullSafeGet(Long id) {
        return regionRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "Region", id));
    }

    private static Region toModel(RegionEntity entity) {
        return Beans.copy(entity, new Region());
    }
}
