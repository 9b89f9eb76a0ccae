/*
 * Implements VPC storage over VpcRepository and consults HostRepository only before a delete.
 * Entities are turned into Vpc models by property copy. Create and rename check name uniqueness
 * through checkNameFree, and lookups by id go through nullSafeGet, which raises a not-found error.
 */
package com.veldevel.ocp.compute.vpc;

import com.veldevel.ocp.compute.vpc.model.CreateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.UpdateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.obops.common.Beans;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class VpcServiceImpl implements VpcService {

    private final VpcRepository vpcRepository;

    private final HostRepository hostRepository;

    @Override
    public Page<Vpc> listVpcs(String keyword, Pageable pageable) {
        // A null keyword becomes the empty string, so the containing match takes every name.
        return vpcRepository.findByNameContaining(StringUtils.defaultString(keyword), pageable)
                .map(VpcServiceImpl::toModel);
    }

    @Override
    public Vpc createVpc(CreateVpcRequest request) {
        // With no id to exclude, any VPC already holding the name conflicts.
        checkNameFree(request.getName(), null);
        VpcEntity entity = new VpcEntity();
        // Properties are copied by matching names, and the request carries no id, so save inserts
        // a new row.
        BeanUtils.copyProperties(request, entity);
        entity.setCreateTime(OffsetDateTime.now());
        // Create time and update time start as the same instant.
        entity.setUpdateTime(entity.getCreateTime());
        return toModel(vpcRepository.save(entity));
    }

    @Override
    public Vpc findVpcById(Long id) {
        return toModel(nullSafeGet(id));
    }

    @Override
    public void deleteVpcById(Long id) {
        VpcEntity entity = nullSafeGet(id);
        // A VPC that any host refers to is kept, and the error names it.
        if (hostRepository.existsByVpcId(id)) {
            throw new IllegalArgumentException(ErrorCodes.COMPUTE_RESOURCE_IN_USE, "VPC", entity.getName(), "hosts");
        }
        vpcRepository.delete(entity);
    }

    @Override
    public Vpc updateVpc(Long id, UpdateVpcRequest request) {
        VpcEntity entity = nullSafeGet(id);
        // A null name keeps the current one, while the description is always overwritten, so a
        // null description clears it.
        if (request.getName() != null) {
            // Passing the VPC's own id lets it keep its own name.
            checkNameFree(request.getName(), id);
            entity.setName(request.getName());
        }
        entity.setDescription(request.getDescription());
        entity.setUpdateTime(OffsetDateTime.now());
        return toModel(vpcRepository.save(entity));
    }

    @Override
    public Optional<Vpc> getVpcByName(String name) {
        return vpcRepository.findByName(name).map(VpcServiceImpl::toModel);
    }

    @Override
    public boolean checkLegalVpcMode(Long vpcId) {
        // A null id answers false without a query.
        return vpcId != null && vpcRepository.existsById(vpcId);
    }

    private void checkNameFree(String name, Long id) {
        // Only a row with another id conflicts; with id null, r.getId().equals(null) is false, so
        // any row with the name conflicts.
        vpcRepository.findByName(name).filter(r -> !r.getId().equals(id)).ifPresent(r -> {
            throw new OcpException(ErrorCodes.COMPUTE_RESOURCE_ALREADY_EXISTS, "VPC", name);
        });
    }

    private VpcEntity nullSafeGet(Long id) {
        return vpcRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "VPC", id));
    }

    private static Vpc toModel(VpcEntity entity) {
        return Beans.copy(entity, new Vpc());
    }
}
