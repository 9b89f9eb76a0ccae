/*
 * Defines alarm filters: create, read, update and delete, a filtered paged listing, and silences,
 * which tells whether a currently valid filter suppresses a given alarm.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmFilterRequest;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmFilter;
import com.veldevel.ocp.alarm.model.OcpAlarmFilters;

public interface OcpAlarmFilterService {

    OcpAlarmFilter create(OcpAlarmFilter filter);

    OcpAlarmFilters fetch(QueryAlarmFilterRequest req, Integer page, Integer size);

    OcpAlarmFilter get(Long id);

    OcpAlarmFilter update(OcpAlarmFilter filter);

    void delete(Long id);

    /** Whether a filter valid now matches the alarm. */
    boolean silences(OcpAlarm alarm);
}
