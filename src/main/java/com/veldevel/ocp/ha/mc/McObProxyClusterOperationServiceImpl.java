/*
 * Passes link additions and deletions unchanged to the local link service. For a proxyro password
 * change, it also hands in this class as a subtask whose run does the peer step. That step
 * decrypts the new password from the task context. Then, for each proxy link recorded for the
 * cluster, it asks every peer to update the proxyro password of the link's database cluster and
 * logs each reply.
 */
package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyObLinkRepository;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obproxyops.ObproxyLinkService;
import com.veldevel.ocp.obproxyops.param.AddObLinkParam;
import com.veldevel.ocp.obproxyops.param.ChangeProxyroPasswordParam;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Multi-cluster mode: a proxyro change also reaches the peers' proxy clusters by replication tasks. */
@Service
@RequiredArgsConstructor
public class McObProxyClusterOperationServiceImpl implements McObProxyClusterOperationService, Subtask {

    private final ObproxyLinkService linkService;
    private final ObproxyObLinkRepository linkRepository;
    private final OcpClusterProperty ocpClusterProperty;
    private final ReplicationTaskClient replicationTaskClient;
    private final CredentialService credentialService;

    /** Links are this platform's. */
    @Override
    public void batchDeleteObLinks(DeleteObLinkParam param) {
        linkService.batchDeleteObLinks(param);
    }

    @Override
    public TaskInstance addObLinks(Long id, List<ObLinkParam> links) {
        return linkService.addObLinks(id, links);
    }

    @Override
    public TaskInstance batchAddObLink(AddObLinkParam param) {
        return linkService.batchAddObLink(param);
    }

    @Override
    public TaskInstance changeProxyroPassword(Long id, ChangeProxyroPasswordParam param) {
        // The subtask list holds only this class, so the link service's task can reach run below.
        return linkService.changeProxyroPassword(id, param, List.of(McObProxyClusterOperationServiceImpl.class));
    }

    /** The peers' proxy clusters linked to the cluster's database clusters take the new proxyro password. */
    @Override
    public void run(TaskContext context) {
        UpdateProxyroPasswdParam param = new UpdateProxyroPasswdParam();
        // The context holds the password encrypted; it is decrypted once and reused for every link
        // and peer.
        param.setProxyroPassword(credentialService.decrypt(context.get("password")));
        // The clusterIds key is read as one id. A value that is not a single number makes
        // Long.valueOf throw before any peer is called.
        for (var link : linkRepository.findByClusterId(Long.valueOf(context.get("clusterIds")))) {
            // A single param object is reused across links; only the cluster name changes between
            // iterations.
            param.setObClusterName(link.getObClusterName());
            for (var peer : ocpClusterProperty.getPeers()) {
                // One call is made per link per peer, so 2 links and 3 peers give 6 calls. Nothing
                // is caught, so a failing call stops the remaining ones.
                context.log("proxyro of {} on platform {}: {}", link.getObClusterName(), peer.getId(),
                        replicationTaskClient.call(peer.getId(), "odpClientOperationServiceImpl."
                                + "updateLocalProxyroPasswd", param));
            }
        }
    }
}
