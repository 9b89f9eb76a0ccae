/*
 * Manages organizations, their members and their resource bindings in the metadb. Organizations
 * are found by numeric id or by external id; each external-id overload resolves the entity, then
 * delegates to the id overload, and a lookup that finds nothing throws NotFoundException. A user
 * belongs to at most one organization through its single organizationId field, while one resource
 * may be bound to several organizations through OrganizationResourceEntity rows, added by
 * addResources or copied by shareResources. Writing methods run in transactions, so a runtime
 * exception part way rolls back the saves made before it.
 */
package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.metadb.repo.organization.OrganizationEntity;
import com.veldevel.ocp.core.metadb.repo.organization.OrganizationRepository;
import com.veldevel.ocp.core.metadb.repo.organization.OrganizationResourceEntity;
import com.veldevel.ocp.core.metadb.repo.organization.OrganizationResourceRepository;
import com.veldevel.ocp.core.security.organization.model.Organization;
import com.veldevel.ocp.core.security.organization.model.Resource;
import com.veldevel.ocp.core.security.organization.param.OrganizationParam;
import com.veldevel.ocp.core.security.organization.param.ResourceParam;
import com.veldevel.ocp.core.security.organization.param.ShareResourceParam;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
public class OrganizationServiceImpl implements OrganizationService {

    @Autowired
    private OrganizationRepository organizationRepository;
    @Autowired
    private OrganizationResourceRepository resourceRepository;
    @Autowired
    private UserRepository userRepository;

    @Override
    public List<Organization> listOrganizations() {
        // Sorted by id ascending; an empty table gives an empty list.
        return organizationRepository.findAll(Sort.by("id")).stream().map(OrganizationServiceImpl::toModel)
                .toList();
    }

    @Override
    public List<Resource> listResourcesByType(Long id, String resourceType) {
        // Loading the entity first makes an unknown organization throw instead of returning an
        // empty list.
        return toResources(resourceRepository.findByOrganizationIdAndResourceTypeOrderByResourceIdAsc(
                getEntity(id).getId(), resourceType));
    }

    @Override
    public List<Resource> listResourcesByType(String externalId, String resourceType) {
        return listResourcesByType(getEntity(externalId).getId(), resourceType);
    }

    @Override
    public List<Resource> listResources(Long id) {
        return toResources(
                resourceRepository.findByOrganizationIdOrderByResourceTypeAscResourceIdAsc(getEntity(id).getId()));
    }

    @Override
    public List<Resource> listResources(String externalId) {
        return listResources(getEntity(externalId).getId());
    }

    @Override
    public List<Long> listUsers(Long id) {
        // Returns only the member user ids, ordered by id.
        return userRepository.findByOrganizationIdOrderById(getEntity(id).getId()).stream().map(UserEntity::getId)
                .toList();
    }

    @Override
    public List<Long> listUsers(String externalId) {
        return listUsers(getEntity(externalId).getId());
    }

    @Override
    @Transactional
    public List<Organization> createOrganizations(List<OrganizationParam> params) {
        // Params are checked and saved in turn; a taken external id stops the stream and, inside
        // the transaction, undoes the organizations saved before it.
        return params.stream().map(param -> {
            // A null excluded id means any organization already holding the external id is a
            // clash.
            checkExternalIdFree(param.getExternalId(), null);
            OrganizationEntity entity = new OrganizationEntity();
            entity.setName(param.getName());
            entity.setExternalId(param.getExternalId());
            log.info("create organization, name={}, externalId={}", param.getName(), param.getExternalId());
            return toModel(organizationRepository.save(entity));
        }).toList();
    }

    @Override
    @Transactional
    public Organization updateOrganization(Long id, OrganizationParam param) {
        OrganizationEntity entity = getEntity(id);
        // The name is always overwritten, even with null; the external id changes only when one is
        // given.
        entity.setName(param.getName());
        if (param.getExternalId() != null) {
            // Excluding the organization's own id lets it resubmit its current external id without
            // a clash.
            checkExternalIdFree(param.getExternalId(), entity.getId());
            entity.setExternalId(param.getExternalId());
        }
        return toModel(organizationRepository.save(entity));
    }

    @Override
    @Transactional
    public Organization updateOrganization(String externalId, OrganizationParam param) {
        return updateOrganization(getEntity(externalId).getId(), param);
    }

    @Override
    @Transactional
    public void deleteOrganization(Long id) {
        OrganizationEntity entity = getEntity(id);
        // Bindings and member links are cleared before the row is deleted, so no binding or member
        // keeps pointing at the deleted id.
        resourceRepository.deleteByOrganizationId(id);
        userRepository.findByOrganizationIdOrderById(id).forEach(user -> {
            user.setOrganizationId(null);
            userRepository.save(user);
        });
        organizationRepository.delete(entity);
        log.info("deleted organization, id={}, name={}", id, entity.getName());
    }

    @Override
    @Transactional
    public void deleteOrganization(String externalId) {
        deleteOrganization(getEntity(externalId).getId());
    }

    @Override
    @Transactional
    public void addUser(Long id, Long userId) {
        OrganizationEntity entity = getEntity(id);
        UserEntity user = getUser(userId);
        // Overwrites any earlier organization, which is how a user moves from one organization to
        // another.
        user.setOrganizationId(entity.getId());
        userRepository.save(user);
    }

    @Override
    @Transactional
    public void addUser(String externalId, Long userId) {
        addUser(getEntity(externalId).getId(), userId);
    }

    /** Takes the user out of the organization; a user of another organization stays where it is. */
    @Override
    @Transactional
    public void removeUser(Long id, Long userId) {
        OrganizationEntity entity = getEntity(id);
        UserEntity user = getUser(userId);
        // A user of another organization or of none fails this test and is left unchanged.
        if (entity.getId().equals(user.getOrganizationId())) {
            user.setOrganizationId(null);
            userRepository.save(user);
        }
    }

    @Override
    @Transactional
    public void removeUser(String externalId, Long userId) {
        removeUser(getEntity(externalId).getId(), userId);
    }

    @Override
    @Transactional
    public void addResources(String externalId, Long id, List<ResourceParam> resources) {
        // The id wins when both are given; the external id is used only when id is null.
        OrganizationEntity entity = id != null ? getEntity(id) : getEntity(externalId);
        for (ResourceParam resource : resources) {
            List<Long> holders = holders(resource);
            // An unbound resource is bound here; one already held by this organization is skipped,
            // so repeating the call adds nothing.
            if (holders.isEmpty()) {
                bind(entity.getId(), resource);
            } else if (!holders.contains(entity.getId())) {
                // Held only by others, for example by 7 when adding to 5, fails naming holder 7,
                // and bindings made earlier in the loop are rolled back.
                throw ExceptionUtils.newException(ErrorCodes.ORGANIZATION_RESOURCE_ALREADY_BOUND,
                        resource.getResourceType(), String.valueOf(resource.getResourceId()),
                        String.valueOf(holders.get(0)));
            }
        }
    }

    @Override
    @Transactional
    public void addResources(String externalId, List<ResourceParam> resources) {
        addResources(externalId, null, resources);
    }

    @Override
    @Transactional
    public void removeResources(Long id, String resourceType, List<Long> resourceIds) {
        // Only this organization's bindings are deleted; the same resources shared with other
        // organizations stay bound there.
        resourceRepository.deleteByOrganizationIdAndResourceTypeAndResourceIdIn(getEntity(id).getId(), resourceType,
                resourceIds);
    }

    @Override
    @Transactional
    public void removeResources(String externalId, String resourceType, List<Long> resourceIds) {
        removeResources(getEntity(externalId).getId(), resourceType, resourceIds);
    }

    @Override
    @Transactional
    public void shareResources(Long id, ShareResourceParam param) {
        OrganizationEntity source = getEntity(id);
        // Duplicates and the source itself are dropped, and each target is loaded so an unknown id
        // throws before anything is bound; targets [3, 3, 5] from source 5 give [3].
        List<Long> targets = param.getTargetOrganizationIds().stream().distinct()
                .filter(target -> !target.equals(source.getId())).map(target -> getEntity(target).getId()).toList();
        for (ResourceParam resource : param.getResources()) {
            List<Long> holders = holders(resource);
            // The resource must already be bound to the source organization, checked through
            // illegalArgs with the not-bound error code.
            ExceptionUtils.illegalArgs(holders.contains(source.getId()), ErrorCodes.ORGANIZATION_RESOURCE_NOT_BOUND,
                    resource.getResourceType(), String.valueOf(resource.getResourceId()), String.valueOf(id));
            // Targets already holding the resource are skipped, so sharing twice adds no duplicate
            // rows.
            targets.stream().filter(target -> !holders.contains(target)).forEach(target -> bind(target, resource));
        }
        log.info("shared {} resource(s) of organization {} with {}", param.getResources().size(), id, targets);
    }

    /**
     * Organization ids of every binding of the resource, across all organizations.
     */
    private List<Long> holders(ResourceParam resource) {
        return resourceRepository.findByResourceTypeAndResourceId(resource.getResourceType(),
                resource.getResourceId()).stream().map(OrganizationResourceEntity::getOrganizationId).toList();
    }

    private void bind(Long organizationId, ResourceParam resource) {
        OrganizationResourceEntity binding = new OrganizationResourceEntity();
        binding.setOrganizationId(organizationId);
        binding.setResourceType(resource.getResourceType());
        binding.setResourceId(resource.getResourceId());
        resourceRepository.save(binding);
    }

    private void checkExternalIdFree(String externalId, Long excludedId) {
        // Without an external id there is nothing to clash with, so the check is skipped.
        if (externalId == null) {
            return;
        }
        // The excluded id lets an update keep its own external id; a match on any other
        // organization throws ORGANIZATION_ALREADY_EXISTS.
        organizationRepository.findByExternalId(externalId)
                .filter(other -> !Objects.equals(other.getId(), excludedId)).ifPresent(other -> {
                    throw ExceptionUtils.newException(ErrorCodes.ORGANIZATION_ALREADY_EXISTS, externalId);
                });
    }

    private OrganizationEntity getEntity(Long id) {
        // The missing id goes into the error as text.
        return organizationRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.ORGANIZATION_NOT_FOUND, String.valueOf(id)));
    }

    private OrganizationEntity getEntity(String externalId) {
        return organizationRepository.findByExternalId(externalId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.ORGANIZATION_NOT_FOUND, externalId));
    }

    private UserEntity getUser(Long userId) {
        // An unknown user uses the common not-found code with "user 42" style text as its
        // argument.
        return userRepository.findById(userId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "user " + userId));
    }

    private static List<Resource> toResources(List<OrganizationResourceEntity> bindings) {
        return bindings.stream().map(binding -> new Resource(binding.getResourceType(), binding.getResourceId()))
                .toList();
    }

    private static Organization toModel(OrganizationEntity entity) {
        Organization organization = new Organization();
        // Copies properties matched by name and type from entity to model; a property with no
        // match stays unset.
        BeanUtils.copyProperties(entity, organization);
        return organization;
    }
}
