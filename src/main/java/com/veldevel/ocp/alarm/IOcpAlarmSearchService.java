package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarms;

import java.time.OffsetDateTime;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Searches alarm events; the page numbers taken here start at 1, while Pageable pages start at 0.
 */
public interface IOcpAlarmSearchService {

    /** The active alarms raised or repeated since the time, newest first, at most size. */
    OcpAlarms searchActiveAlarms(OffsetDateTime modifiedAtStart, Integer size);

    /** Page from 1. */
    OcpAlarms search(Integer page, Integer size, EventSearchCondition condition);

    /** Without statuses: those active, silenced or inhibited. */
    Page<OcpAlarm> searchActivedAlarms(EventSearchCondition condition, Pageable pageable);

    /** Without statuses: those ended or expired. */
    Page<OcpAlarm> searchHistoryAlarms(EventSearchCondition condition, Pageable pageable);
}
