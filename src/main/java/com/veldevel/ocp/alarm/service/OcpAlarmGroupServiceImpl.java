/*
 * Manages alarm groups, each a name with a list of alarm type strings, on the AlarmConfigService
 * base. Names are kept unique by scanning all groups before create and update. A clone copies a
 * stored group's model, replaces its name and description, and goes through create, so it gets a
 * new id and its own audit fields. Adding or removing alarm types edits several groups inside one
 * transaction.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.AlarmGroupEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmGroupRepository;
import com.veldevel.ocp.alarm.model.AlarmGroupsAlarmTypes;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmGroups;
import com.veldevel.ocp.alarm.model.OcpCloneAlarmGroupParam;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OcpAlarmGroupServiceImpl extends AlarmConfigService<AlarmGroupEntity, OcpAlarmGroup>
        implements OcpAlarmGroupService {

    public OcpAlarmGroupServiceImpl(AlarmGroupRepository repository) {
        super(repository, AlarmGroupEntity::new, OcpAlarmGroup::new, "alarm group");
    }

    @Override
    public OcpAlarmGroup create(OcpAlarmGroup group) {
        checkName(group.getName(), null);
        // The explicit empty array selects the base create(M, String...) rather than calling this
        // method again.
        return create(group, new String[0]);
    }

    @Override
    public OcpAlarmGroup clone(Long id, OcpCloneAlarmGroupParam param) {
        // The model keeps the source id, but save never copies id, so the clone is saved as a new
        // row.
        OcpAlarmGroup group = toModel(nullSafeGet(id));
        group.setName(param.getName());
        group.setDescription(param.getDescription());
        // Goes through create(group), so the new name is checked for uniqueness.
        return create(group);
    }

    @Override
    public OcpAlarmGroups fetch(Integer page, Integer size) {
        // Pages the full list in memory.
        return page(new OcpAlarmGroups(), all().toList(), page, size);
    }

    @Override
    public OcpAlarmGroup get(Long id) {
        return toModel(nullSafeGet(id));
    }

    @Override
    public OcpAlarmGroup update(OcpAlarmGroup group) {
        checkName(group.getName(), group.getId());
        return save(nullSafeGet(group.getId()), group);
    }

    @Override
    public void delete(Long id) {
        repository.delete(nullSafeGet(id));
    }

    @Override
    @Transactional
    public void deleteAlarmGroupsAlarmTypes(AlarmGroupsAlarmTypes groupsAlarmTypes) {
        // @Transactional: a missing group id throws NotFoundException partway through, which rolls
        // back the groups already saved.
        change(groupsAlarmTypes, Set::removeAll);
    }

    @Override
    @Transactional
    public void addAlarmGroupsAlarmTypes(AlarmGroupsAlarmTypes groupsAlarmTypes) {
        change(groupsAlarmTypes, Set::addAll);
    }

    private void change(AlarmGroupsAlarmTypes groupsAlarmTypes, BiConsumer<Set<String>, List<String>> change) {
        for (Long id : groupsAlarmTypes.getAlarmGroupIds()) {
            AlarmGroupEntity group = nullSafeGet(id);
            // LinkedHashSet keeps the stored order and drops duplicates; e.g. [A,B] plus [B,C]
            // gives [A,B,C], and [A,B,C] minus [B] gives [A,C].
            Set<String> types = new LinkedHashSet<>(group.getAlarmTypes() == null ? List.of() : group.getAlarmTypes());
            change.accept(types, groupsAlarmTypes.getAlarmTypes());
            // Written back as an immutable list.
            group.setAlarmTypes(List.copyOf(types));
            repository.save(group);
        }
    }

    private void checkName(String name, Long id) {
        // Passing the group's own id lets an update keep its name; create passes null, so any
        // group with that name fails. The comparison is exact and case-sensitive.
        ExceptionUtils.illegalArgs(all().noneMatch(g -> g.getName().equals(name) && !g.getId().equals(id)),
                "name exists: " + name);
    }
}
