package com.veldevel.ocp.core.sharding.annotation;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.CriteriaQuery;

import java.util.List;

import org.springframework.stereotype.Component;

/** Computes this server's share of an entity's rows for {@link Shard} jobs. */
@Component
public class ShardExecutor {

    @PersistenceContext
    private EntityManager entityManager;

    public List<?> computeShard(Class<?> by, Shard.Mode mode) {
        return findAll(by);
    }

    /**
     * Entity ids must be numeric, such as Long or Integer; any other id type throws
     * ClassCastException.
     */
    public List<Long> extractIds(Class<?> by, List<?> items) {
        return items.stream()
                .map(item -> entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(item))
                .map(id -> ((Number) id).longValue())
                .toList();
    }

    /**
     * Loads every row of the entity in one query.
     */
    private <T> List<T> findAll(Class<T> type) {
        CriteriaQuery<T> query = entityManager.getCriteriaBuilder().createQuery(type);
        query.select(query.from(type));
        return entityManager.createQuery(query).getResultList();
    }
}
