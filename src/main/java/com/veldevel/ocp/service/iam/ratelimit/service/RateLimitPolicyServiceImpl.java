/*
 * Reads rate-limit policy rows from the metadb and turns them into RateLimitInfo groups: one
 * object's policies ordered by resource, or all rows grouped by object type and id. Both paths map
 * each row to a RateLimitPolicy through toModel.
 */
package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.core.metadb.repo.ratelimit.RateLimitPolicyEntity;
import com.veldevel.ocp.core.metadb.repo.ratelimit.RateLimitPolicyRepository;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitInfo;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RateLimitPolicyServiceImpl implements RateLimitPolicyService {

    private final RateLimitPolicyRepository rateLimitPolicyRepository;

    @Override
    public RateLimitInfo getRateLimitInfo(String objectType, String objectId) {
        // An object with no rows gives an info with an empty policy list.
        return new RateLimitInfo(objectType, objectId, rateLimitPolicyRepository
                .findByObjectTypeAndObjectIdOrderByResource(objectType, objectId).stream()
                .map(RateLimitPolicyServiceImpl::toModel).toList());
    }

    @Override
    public List<RateLimitInfo> listRateLimitInfos() {
        // The sort and the LinkedHashMap keep groups in object order and policies in resource
        // order; List.of rejects nulls, so a row with a null type or id throws here.
        Map<List<String>, List<RateLimitPolicyEntity>> byObject = rateLimitPolicyRepository
                .findAll(Sort.by("objectType", "objectId", "resource")).stream()
                .collect(Collectors.groupingBy(entity -> List.of(entity.getObjectType(), entity.getObjectId()),
                        LinkedHashMap::new, Collectors.toList()));
        // Example: rows USER/1/A, USER/1/B and USER/2/A give two infos, USER 1 with A and B, then
        // USER 2 with A.
        return byObject.entrySet().stream().map(entry -> new RateLimitInfo(entry.getKey().get(0),
                entry.getKey().get(1), entry.getValue().stream().map(RateLimitPolicyServiceImpl::toModel).toList()))
                .toList();
    }

    private static RateLimitPolicy toModel(RateLimitPolicyEntity entity) {
        return new RateLimitPolicy(entity.getResource(), entity.getPermits(), entity.getPeriodSeconds());
    }
}
