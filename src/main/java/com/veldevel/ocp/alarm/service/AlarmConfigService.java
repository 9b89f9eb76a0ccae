/*
 * Generic base for alarm setting services that store each model as a JPA entity and move data both
 * ways by copying like-named bean properties. Subclasses pass their repository, factories for a
 * blank entity and a blank model, and a kind label used in not-found messages. create builds a
 * fresh entity and stamps the audit fields where the entity has them, then hands off to save. save
 * copies the model in but never copies id, createTime or createdBy, so the service alone controls
 * them; toModel copies everything back. all, page, like and either support the in-memory listing
 * and matching the subclasses do.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.model.OcpContents;
import com.veldevel.ocp.common.pagination.PaginatedResult;
import com.veldevel.ocp.common.pagination.PaginationUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.util.SecurityUtils;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.security.core.userdetails.UserDetails;

/** Keeps the alarm settings of one kind as entities of the metadb, copying their like-named properties. */
@RequiredArgsConstructor
abstract class AlarmConfigService<E, M> {

    protected final JpaRepository<E, Long> repository;

    private final Supplier<E> newEntity;

    private final Supplier<M> newModel;

    private final String kind;

    E nullSafeGet(Long id) {
        // Throws NotFoundException naming the kind and id, e.g. "alarm filter 7" for id 7 in the
        // filter service.
        return repository.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                kind + " " + id));
    }

    /** Sets when and by whom it was created, where the kind keeps these. */
    M create(M model, String... ignored) {
        E entity = newEntity.get();
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(entity);
        // Checked by property name so kinds without audit fields still work; save's copy skips
        // these names, so the model cannot overwrite them.
        if (wrapper.isWritableProperty("createTime")) {
            wrapper.setPropertyValue("createTime", OffsetDateTime.now());
        }
        if (wrapper.isWritableProperty("createdBy")) {
            // Null when no user is signed in.
            wrapper.setPropertyValue("createdBy", SecurityUtils.getCurrentUserDetails().map(UserDetails::getUsername)
                    .orElse(null));
        }
        return save(entity, model, ignored);
    }

    M save(E entity, M model, String... ignored) {
        // The caller's ignored names plus id and the audit fields keep the entity's values, so an
        // update keeps the loaded row's id whatever the model says. Null model fields are copied
        // too and overwrite entity values.
        BeanUtils.copyProperties(model, entity, ArrayUtils.addAll(ignored, "id", "createTime", "createdBy"));
        return toModel(repository.save(entity));
    }

    /**
     * Copies every like-named property; subclasses override this to add derived fields.
     */
    M toModel(E entity) {
        M model = newModel.get();
        BeanUtils.copyProperties(entity, model);
        return model;
    }

    /** All of them, newest first. */
    Stream<M> all() {
        // Loads the whole table on every call; filtering and paging happen in memory afterwards.
        return repository.findAll(Sort.by(Sort.Direction.DESC, "id")).stream().map(this::toModel);
    }

    /** The page (from 1) of the list. */
    static <T, S extends OcpContents<T>> S page(S contents, List<T> list, Integer page, Integer size) {
        // Callers count pages from 1 and PaginationUtils from 0, e.g. page 2 with size 10 asks for
        // index 1. page must not be null, since it is unboxed here.
        PaginatedResult<T> result = PaginationUtils.paging(list, page - 1, size);
        contents.setContents(result.contents());
        contents.setTotalCount(result.totalElements());
        return contents;
    }

    /**
     * True when keyword is blank, or when any text contains the trimmed keyword ignoring case,
     * e.g. " Disk " matches "disk full". A null text never matches.
     */
    static boolean like(String keyword, String... texts) {
        return StringUtils.isBlank(keyword) || Stream.of(texts).anyMatch(t -> StringUtils.containsIgnoreCase(t,
                keyword.trim()));
    }

    /**
     * A null wanted value sets no constraint; otherwise equals decides, so a null value fails any
     * non-null wanted value.
     */
    static <T> boolean either(T wanted, T value) {
        return wanted == null || wanted.equals(value);
    }
}
