/*
 * Serves alarm subscriptions on top of the generic AlarmConfigService. That base is built here
 * from the subscription repository, the entity and model constructors and a display label. Create
 * and update first check the referenced channel through OcpAlarmChannelService and only then
 * persist. Reads, updates and deletes resolve the stored entity through nullSafeGet.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.AlarmSubscriptionEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmSubscriptionRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmSubscriptionRequest;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptions;

import org.springframework.stereotype.Service;

@Service
public class OcpAlarmSubscriptionServiceImpl extends AlarmConfigService<AlarmSubscriptionEntity, OcpSubscription>
        implements OcpAlarmSubscriptionService {

    private final OcpAlarmChannelService channelService;

    public OcpAlarmSubscriptionServiceImpl(AlarmSubscriptionRepository repository,
            OcpAlarmChannelService channelService) {
        super(repository, AlarmSubscriptionEntity::new, OcpSubscription::new, "alarm subscription");
        this.channelService = channelService;
    }

    @Override
    public OcpSubscription create(OcpSubscription subscription) {
        // Runs before anything is persisted, so a subscription that points at a missing channel is
        // turned away without a write.
        channelService.getShouldExists(subscription.getChannelId());
        // Passes an empty array to the inherited create, where the template service passes
        // "builtIn".
        return create(subscription, new String[0]);
    }

    @Override
    public OcpSubscriptions fetch(QueryAlarmSubscriptionRequest query, Integer page, Integer size) {
        // Loads every subscription and keeps those that match all query criteria, then pages the
        // filtered list with page and size. App type and scope strings go through fromValue before
        // they are compared, and the keyword is checked against the name only.
        return page(new OcpSubscriptions(), all().filter(s -> either(OcpAppType.fromValue(query.getAppType()),
                s.getAppType()) && either(OcpAlarmScope.fromValue(query.getScope()), s.getScope())
                && either(query.getCreatedBy(), s.getCreatedBy()) && either(query.getEnabled(), s.isEnabled())
                && either(query.getSubscriptionType(), s.getCondition().getSubscriptionType())
                && like(query.getKeyword(), s.getName())).toList(), page, size);
    }

    @Override
    public OcpSubscription get(Long id) {
        return toModel(nullSafeGet(id));
    }

    @Override
    public OcpSubscription update(Long id, OcpSubscription subscription) {
        channelService.getShouldExists(subscription.getChannelId());
        // Loads the stored entity by id first, then lets save apply the incoming model to it.
        return save(nullSafeGet(id), subscription);
    }

    @Override
    public void delete(Long id) {
        repository.delete(nullSafeGet(id));
    }
}
