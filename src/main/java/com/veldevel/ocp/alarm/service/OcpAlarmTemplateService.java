/*
 * Contract for alarm templates: create, update, delete, replace the target list, switch enabled on
 * or off, read one by id, and list with filters as a plain unpaged list.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmTemplateReq;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;

import java.util.List;

public interface OcpAlarmTemplateService {

    OcpAlarmTemplate createAlarmTemplate(OcpAlarmTemplate template);

    OcpAlarmTemplate updateAlarmTemplate(OcpAlarmTemplate template);

    void deleteAlarmTemplate(Long id);

    OcpAlarmTemplate setAlarmTemplateTargets(Long id, List<String> alarmTargets);

    OcpAlarmTemplate setAlarmTemplateStatus(Long id, Boolean enabled);

    OcpAlarmTemplate getAlarmTemplate(Long id);

    List<OcpAlarmTemplate> queryAlarmTemplates(QueryAlarmTemplateReq req);
}
