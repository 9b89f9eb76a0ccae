/*
 * Contract for managing alarm subscriptions by id: create, filtered and paged listing, read,
 * replace and delete. OcpAlarmSubscriptionServiceImpl serves it by scanning all stored
 * subscriptions in memory.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmSubscriptionRequest;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptions;

public interface OcpAlarmSubscriptionService {

    /** The channel must exist. */
    OcpSubscription create(OcpSubscription subscription);

    OcpSubscriptions fetch(QueryAlarmSubscriptionRequest query, Integer page, Integer size);

    OcpSubscription get(Long id);

    OcpSubscription update(Long id, OcpSubscription subscription);

    void delete(Long id);
}
