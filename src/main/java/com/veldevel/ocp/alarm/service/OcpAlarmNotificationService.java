package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmNotificationRequest;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpNotification;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface OcpAlarmNotificationService {

    /** Sends the notification through its channel and keeps it, SENT or FAILED. */
    OcpNotification create(OcpNotification notification);

    /**
     * Only the request fields that are set filter; paging and sort come from the pageable.
     */
    Page<OcpNotification> fetchByAlarmId(QueryAlarmNotificationRequest req, Pageable pageable);

    /** Sends the alarm through each enabled subscription that takes it. */
    void notifySubscribers(OcpAlarm alarm);
}
