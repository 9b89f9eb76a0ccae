/*
 * Operations on the zones of a cluster, addressed by cluster id and zone name. All but the IDC
 * change return the TaskInstance that carries them out, and stop and restart take a freezeServer
 * flag.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.param.AddZoneParam;
import com.veldevel.ocp.obops.cluster.param.ModifyZoneIdcParam;

import java.util.List;

public interface ZoneOperationService {

    TaskInstance addZone(Long id, AddZoneParam param);

    TaskInstance addZone(Long id, List<AddZoneParam> params);

    TaskInstance deleteZone(Long id, String zoneName);

    TaskInstance startZone(Long id, String zoneName);

    TaskInstance stopZone(Long id, String zoneName, Boolean freezeServer);

    TaskInstance restartZone(Long id, String zoneName, Boolean freezeServer);

    void modifyZoneIdc(Long id, ModifyZoneIdcParam param);
}
