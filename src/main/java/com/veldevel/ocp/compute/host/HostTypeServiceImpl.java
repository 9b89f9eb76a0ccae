/*
 * Manages host types in the metadb through HostTypeRepository, turning each stored entity into the
 * HostType model on the way out. Create and update share one name check that rejects a name held
 * by any other row. Update and delete load the row first, so a missing id fails as not found
 * before any other check. Delete also asks HostRepository whether any host still refers to the
 * type and refuses if one does.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateHostTypeRequest;
import com.veldevel.ocp.compute.host.param.UpdateHostTypeRequest;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.HostTypeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.HostTypeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.model.host.HostType;
import com.veldevel.ocp.obops.common.Beans;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class HostTypeServiceImpl implements HostTypeService {

    private final HostTypeRepository hostTypeRepository;

    private final HostRepository hostRepository;

    @Override
    public Page<HostType> findAll(Pageable pageable) {
        return hostTypeRepository.findAll(pageable).map(HostTypeServiceImpl::toModel);
    }

    @Override
    public HostType createHostType(CreateHostTypeRequest request) {
        // Passing null as the id means any existing row with this name is a conflict.
        checkNameFree(request.getName(), null);
        HostTypeEntity entity = new HostTypeEntity();
        BeanUtils.copyProperties(request, entity);
        // Update time is copied from create time rather than read from the clock again, so a new
        // row starts with both stamps equal.
        entity.setCreateTime(OffsetDateTime.now());
        entity.setUpdateTime(entity.getCreateTime());
        return toModel(hostTypeRepository.save(entity));
    }

    @Override
    public HostType findHostType(long id) {
        return toModel(nullSafeGet(id));
    }

    @Override
    public void deleteHostType(Long id) {
        HostTypeEntity entity = nullSafeGet(id);
        // Checked after the load, so an unknown id reports not found rather than in use.
        if (hostRepository.existsByTypeId(id)) {
            throw new IllegalArgumentException(ErrorCodes.COMPUTE_RESOURCE_IN_USE, "Host type", entity.getName(),
                    "hosts");
        }
        hostTypeRepository.delete(entity);
    }

    @Override
    public HostType updateHostType(long id, UpdateHostTypeRequest request) {
        HostTypeEntity entity = nullSafeGet(id);
        // Passing this row's id lets an update keep its own name: renaming type 5 to the name type
        // 5 already has passes, while a name held by type 7 throws.
        checkNameFree(request.getName(), id);
        // Spring's BeanUtils copies every matching readable property of the request onto the
        // loaded entity, null values included.
        BeanUtils.copyProperties(request, entity);
        entity.setUpdateTime(OffsetDateTime.now());
        return toModel(hostTypeRepository.save(entity));
    }

    private void checkNameFree(String name, Long id) {
        // The filter drops only the row whose id equals the given one; Long.equals against a null
        // id is false for every row, so on create any match throws.
        hostTypeRepository.findByName(name).filter(r -> !r.getId().equals(id)).ifPresent(r -> {
            throw new OcpException(ErrorCodes.COMPUTE_RESOURCE_ALREADY_EXISTS, "Host type", name);
        });
    }

    private HostTypeEntity nullSafeGet(Long id) {
        return hostTypeRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "Host type", id));
    }

    private static HostType toModel(HostTypeEntity entity) {
        return Beans.copy(entity, new HostType());
    }
}
