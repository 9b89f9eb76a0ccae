/*
 * Turns zone requests on a cluster into work. Adding zones goes through the cluster service's
 * addServers. Delete, start, stop and restart each check the zone and pass an ordered list of
 * subtask classes and a context map to submitOperation. Changing a zone's IDC runs right away
 * rather than as a task: two ALTER SYSTEM statements on the cluster, then the zone record is
 * saved. Every zone lookup here reads the cluster's current zone list through clusterDaoManager,
 * so each check sees the stored zones at the moment of the call.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.param.AddZoneParam;
import com.veldevel.ocp.obops.cluster.param.ModifyZoneIdcParam;
import com.veldevel.ocp.obops.internal.cluster.ClusterOperationServiceImpl;
import com.veldevel.ocp.obops.internal.cluster.task.AlterZoneOrServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.CleanObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.RestartObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.StartObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.StopObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.SyncClusterSubtask;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Zone tasks act on the zone's servers (context value zoneName) through the cluster subtasks, then sync. */
@Service
@RequiredArgsConstructor
public class ZoneOperationServiceImpl implements ZoneOperationService {

    /**
     * Resolves the cluster and lists its zones; every zone check in this class goes through it.
     */
    private final ClusterDaoManager clusterDaoManager;
    private final ObZoneRepository zoneRepository;
    /**
     * Finds an IDC row by name for modifyZoneIdc; idcService then loads the full Idc model by that
     * row's id.
     */
    private final IdcRepository idcRepository;
    private final IdcService idcService;
    private final SystemRootObOperatorFactory operatorFactory;
    /**
     * Builds and submits every task this class returns.
     */
    private final ClusterOperationServiceImpl clusterOperationService;

    @Override
    public TaskInstance addZone(Long id, AddZoneParam param) {
        // Wraps the single zone in a one-element list so both forms share the same duplicate
        // check.
        return addZone(id, List.of(param));
    }

    @Override
    public TaskInstance addZone(Long id, List<AddZoneParam> params) {
        // Names of the zones the cluster has now, in a mutable set, so adding each requested name
        // also catches names repeated within params.
        Set<String> zones = zones(id).stream().map(ObZoneEntity::getName).collect(Collectors.toSet());
        // Set.add returns false for a name already present, and that fails the check. With zone1
        // in the cluster, params zone2, zone2 passes the first zone2 and fails on the second,
        // while params zone1 fails at once; no task is created before all names pass.
        params.forEach(p -> ExceptionUtils.illegalArgs(zones.add(p.getZoneName()), "zone " + p.getZoneName()
                + " exists already"));
        // The task name lists the zones, for example Add zones [zone2, zone3]; the params pass on
        // as AddServerParam, which AddZoneParam extends.
        return clusterOperationService.addServers("Add zones " + params.stream().map(AddZoneParam::getZoneName)
                .toList(), id, params);
    }

    /** Deletes its servers and it in the cluster, then cleans the servers; the last zone stays. */
    @Override
    public TaskInstance deleteZone(Long id, String zoneName) {
        // An unknown zone fails with NotFoundException before the count check, so a wrong name is
        // reported as not found rather than as the last zone.
        zone(id, zoneName);
        // A cluster with only one zone refuses the delete.
        ExceptionUtils.illegalArgs(zones(id).size() > 1, "the last zone of a cluster cannot be deleted");
        // The zone is altered in the cluster before its servers are cleaned, and the sync subtask
        // comes last.
        return submit("Delete", id, zoneName, Map.of("action", "DELETE"), AlterZoneOrServerSubtask.class,
                CleanObServerSubtask.class, SyncClusterSubtask.class);
    }

    @Override
    public TaskInstance startZone(Long id, String zoneName) {
        // Servers are started first and the zone is altered afterwards, the reverse of the order
        // in stopZone.
        return submit("Start", id, zoneName, Map.of("action", "START"), StartObServerSubtask.class,
                AlterZoneOrServerSubtask.class, SyncClusterSubtask.class);
    }

    @Override
    public TaskInstance stopZone(Long id, String zoneName, Boolean freezeServer) {
        // A null freezeServer becomes false, because Map.of throws on null values; here the zone
        // is altered before its servers stop.
        return submit("Stop", id, zoneName, Map.of("action", "STOP", "freeze", Boolean.TRUE.equals(freezeServer)),
                AlterZoneOrServerSubtask.class, StopObServerSubtask.class, SyncClusterSubtask.class);
    }

    @Override
    public TaskInstance restartZone(Long id, String zoneName, Boolean freezeServer) {
        // Has no action entry, only the freeze flag, which gets the same null-to-false handling.
        return submit("Restart", id, zoneName, Map.of("freeze", Boolean.TRUE.equals(freezeServer)),
                RestartObServerSubtask.class, SyncClusterSubtask.class);
    }

    /** Sets the zone's IDC and the IDC's region in the cluster, then records them. */
    @Override
    public void modifyZoneIdc(Long id, ModifyZoneIdcParam param) {
        ObZoneEntity zone = zone(id, param.getZoneName());
        // An IDC name with no row fails with COMPUTE_RESOURCE_NOT_FOUND; the id found is then
        // loaded as the Idc model, which carries the region name.
        Idc idc = idcService.nullSafeGetIdc(idcRepository.findByName(param.getIdcName()).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "IDC", param.getIdcName())).getId());
        ObOperator operator = operatorFactory.createObOperator(id);
        // The cluster is changed before the record, so if either statement throws, the save below
        // is not reached and the stored zone keeps its old IDC and region.
        operator.execute("ALTER SYSTEM ALTER ZONE ? SET IDC = ?", zone.getName(), idc.getName());
        operator.execute("ALTER SYSTEM ALTER ZONE ? SET REGION = ?", zone.getName(), idc.getRegionName());
        // Id, name and region of the IDC are stored together, matching what was just set in the
        // cluster.
        zone.setIdcId(idc.getId());
        zone.setIdcName(idc.getName());
        zone.setRegionName(idc.getRegionName());
        zoneRepository.save(zone);
    }

    private List<ObZoneEntity> zones(Long id) {
        return clusterDaoManager.listZones(clusterDaoManager.nullSafeGetCluster(id).getId());
    }

    /**
     * Exact, case-sensitive name match; the first match wins.
     */
    private ObZoneEntity zone(Long id, String zoneName) {
        return zones(id).stream().filter(z -> z.getName().equals(zoneName)).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "zone " + zoneName));
    }

    /**
     * SafeVarargs allows the generic subtask array without heap-pollution warnings; the method
     * only copies it into a list.
     */
    @SafeVarargs
    private TaskInstance submit(String action, Long id, String zoneName, Map<String, Object> values,
            Class<? extends Subtask>... subtasks) {
        zone(id, zoneName);
        // Copied into a HashMap because the Map.of inputs are immutable; a zoneName key in values
        // would be overwritten by the put below.
        Map<String, Object> context = new HashMap<>(values);
        context.put("zoneName", zoneName);
        // Subtask classes are passed in the order given, and the task name reads like Stop zone
        // zone1.
        return clusterOperationService.submitOperation(action + " zone " + zoneName, id, context, List.of(subtasks));
    }
}
