/*
 * Manages IDCs in the metadb and ties each one to a region. Create and update first check that no
 * other IDC holds the name and then that the region id exists, so a clashing name is reported
 * before an unknown region. Delete refuses while HostRepository finds hosts in the IDC. Each IDC
 * returned is turned into the Idc model, with its region's name looked up separately.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.UpdateIdcRequest;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.model.host.Idc;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class IdcServiceImpl implements IdcService {

    private final IdcRepository idcRepository;

    private final RegionRepository regionRepository;

    private final HostRepository hostRepository;

    @Override
    public Page<Idc> findAll(Pageable pageable, Boolean nonAzone) {
        // Boolean.TRUE.equals treats a null flag like false, so a missing nonAzone returns all
        // IDCs; only true switches to the query for rows whose azone is null or false.
        Page<IdcEntity> page = Boolean.TRUE.equals(nonAzone) ? idcRepository.findByAzoneIsNullOrAzoneFalse(pageable)
                : idcRepository.findAll(pageable);
        return page.map(this::toModel);
    }

    @Override
    public Idc createIdc(CreateIdcRequest request) {
        checkNameFree(request.getName(), null);
        // The returned region is discarded; the call is made only so that a missing region throws
        // not found.
        region(request.getRegionId());
        IdcEntity entity = new IdcEntity();
        BeanUtils.copyProperties(request, entity);
        entity.setCreateTime(OffsetDateTime.now());
        entity.setUpdateTime(entity.getCreateTime());
        return toModel(idcRepository.save(entity));
    }

    @Override
    public Idc nullSafeGetIdc(long id) {
        return toModel(nullSafeGet(id));
    }

    @Override
    public void deleteIdc(long id) {
        IdcEntity entity = nullSafeGet(id);
        // Checked after the load, so an unknown id reports not found before in use.
        if (hostRepository.existsByIdcId(id)) {
            throw new IllegalArgumentException(ErrorCodes.COMPUTE_RESOURCE_IN_USE, "IDC", entity.getName(), "hosts");
        }
        idcRepository.delete(entity);
    }

    @Override
    public Idc updateIdc(long id, UpdateIdcRequest request) {
        IdcEntity entity = nullSafeGet(id);
        // Excluding this row's own id lets an update that keeps the same name pass.
        checkNameFree(request.getName(), id);
        region(request.getRegionId());
        BeanUtils.copyProperties(request, entity);
        entity.setUpdateTime(OffsetDateTime.now());
        return toModel(idcRepository.save(entity));
    }

    private RegionEntity region(Long regionId) {
        return regionRepository.findById(regionId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "Region", regionId));
    }

    private void checkNameFree(String name, Long id) {
        // Long.equals against a null id matches no row, so on create any IDC with this name is a
        // conflict.
        idcRepository.findByName(name).filter(r -> !r.getId().equals(id)).ifPresent(r -> {
            throw new OcpException(ErrorCodes.COMPUTE_RESOURCE_ALREADY_EXISTS, "IDC", name);
        });
    }

    private IdcEntity nullSafeGet(Long id) {
        return idcRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "IDC", id));
    }

    private Idc toModel(IdcEntity entity) {
        Idc idc = new Idc();
        BeanUtils.copyProperties(entity, idc);
        // One region lookup per IDC, so mapping a page of 20 rows makes 20 extra queries; if the
        // region row is gone, regionName is left unset rather than failing.
        regionRepository.findById(entity.getRegionId()).ifPresent(r -> idc.setRegionName(r.getName()));
        return idc;
    }
}
