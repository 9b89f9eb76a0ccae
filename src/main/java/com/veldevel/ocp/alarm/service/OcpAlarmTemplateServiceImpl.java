/*
 * Serves alarm templates on the generic AlarmConfigService over AlarmTemplateRepository. Create
 * and update first run a name-uniqueness scan over all templates, and both hand "builtIn" to the
 * inherited helpers. Target and status changes edit the loaded entity and save it directly through
 * the repository. Queries filter the full list in memory.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.AlarmTemplateEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmTemplateRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmTemplateReq;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OcpAlarmTemplateServiceImpl extends AlarmConfigService<AlarmTemplateEntity, OcpAlarmTemplate>
        implements OcpAlarmTemplateService {

    public OcpAlarmTemplateServiceImpl(AlarmTemplateRepository repository) {
        super(repository, AlarmTemplateEntity::new, OcpAlarmTemplate::new, "alarm template");
    }

    @Override
    public OcpAlarmTemplate createAlarmTemplate(OcpAlarmTemplate template) {
        checkName(template);
        return create(template, "builtIn");
    }

    @Override
    public OcpAlarmTemplate updateAlarmTemplate(OcpAlarmTemplate template) {
        checkName(template);
        // The row is found by the id inside the model, so checkName excludes exactly this row when
        // it looks for a clashing name.
        return save(nullSafeGet(template.getId()), template, "builtIn");
    }

    @Override
    public void deleteAlarmTemplate(Long id) {
        repository.delete(nullSafeGet(id));
    }

    @Override
    public OcpAlarmTemplate setAlarmTemplateTargets(Long id, List<String> alarmTargets) {
        AlarmTemplateEntity template = nullSafeGet(id);
        template.setTargets(alarmTargets);
        return toModel(repository.save(template));
    }

    @Override
    public OcpAlarmTemplate setAlarmTemplateStatus(Long id, Boolean enabled) {
        AlarmTemplateEntity template = nullSafeGet(id);
        // A null enabled is stored as false rather than left unchanged.
        template.setEnabled(Boolean.TRUE.equals(enabled));
        return toModel(repository.save(template));
    }

    @Override
    public OcpAlarmTemplate getAlarmTemplate(Long id) {
        return toModel(nullSafeGet(id));
    }

    @Override
    public List<OcpAlarmTemplate> queryAlarmTemplates(QueryAlarmTemplateReq req) {
        // The keyword is checked against both name and description, and every other criterion must
        // also hold.
        return all().filter(t -> either(OcpAppType.fromValue(req.getAppType()), t.getAppType())
                && like(req.getKeyword(), t.getName(), t.getDescription()) && either(req.getBuiltIn(), t.isBuiltIn())
                && either(req.getEnabled(), t.isEnabled())).toList();
    }

    private void checkName(OcpAlarmTemplate template) {
        // Passes only when no stored template has the same name under a different id. For a create
        // with a null id, any template with that name clashes. An update may keep its own name.
        // Names are compared with exact String equality.
        ExceptionUtils.illegalArgs(all().noneMatch(t -> t.getName().equals(template.getName())
                && !t.getId().equals(template.getId())), "name exists: " + template.getName());
    }
}
