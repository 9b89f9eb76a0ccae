/*
 * Builder-made criteria for listing subscriptions, including the condition's subscription type and
 * a boxed enabled flag that may stay null.
 */
package com.veldevel.ocp.alarm.metadb.repo.model;

import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class QueryAlarmSubscriptionRequest {

    private String appType;

    private String scope;

    private String createdBy;

    private String keyword;

    private Boolean enabled;

    private OcpSubscriptionCondition.SubscriptionType subscriptionType;
}
