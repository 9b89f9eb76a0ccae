/*
 * Manages load-balancer services and instances and drives the balancer clients. A service holds a
 * factory name and a config map whose passwd is stored encrypted and never returned. An instance
 * belongs to one proxy cluster and one service. Each balancer call goes through call, which picks
 * the client whose factory name matches the service and hands it a decrypted copy of the config.
 * Creating an instance saves the record and then submits a task whose only subtask is this class;
 * run creates the instance at the balancer and gives every proxy of the cluster weight 100.
 */
package com.veldevel.ocp.obproxyops.lb;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.apsara.LoadBalancerClient;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyLbInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyLbServiceEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyLbInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyLbServiceRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.model.obproxy.LBInstance;
import com.veldevel.ocp.core.model.obproxy.LBService;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obproxyops.ObproxyServersSubtask;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;
import com.veldevel.ocp.obproxyops.lb.param.LBServiceConfigParam;
import com.veldevel.ocp.service.credential.CredentialService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.BeanUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class ObproxyLbServiceImpl implements ObproxyLbService, Subtask {

    /**
     * One client per balancer kind, matched by factory name; a service naming a factory with no
     * client is refused when saved.
     */
    private final List<LoadBalancerClient> clients;
    private final ObproxyLbServiceRepository services;
    private final ObproxyLbInstanceRepository instances;
    private final ObproxyServerRepository servers;
    private final ObproxyServersSubtask proxies;
    private final CredentialService credentials;
    private final TaskInstanceManager tasks;
    private final ObjectMapper objectMapper;

    @Override
    public LBService addLBService(LBServiceConfigParam param) {
        return save(new ObproxyLbServiceEntity(), param);
    }

    @Override
    public List<LBService> listLBService(String factoryName) {
        // A null factoryName lists every service. Each config is copied before passwd is removed,
        // so the stored entity keeps it.
        return services.findAll().stream().filter(s -> factoryName == null || factoryName.equals(s.getFactoryName()))
                .map(s -> {
                    LBService service = copy(s, new LBService());
                    service.setConfig(new HashMap<>(s.getConfig()));
                    service.getConfig().remove("passwd");
                    return service;
                }).toList();
    }

    @Override
    public LBService updateLBService(Long id, LBServiceConfigParam param) {
        return save(find(services, id), param);
    }

    @Override
    public TaskInstance addLBInstanceAndAddResources(Long clusterId, LBInstanceConfigParam param) {
        ObproxyLbInstanceEntity instance = new ObproxyLbInstanceEntity();
        // Only unlocked clusters take new instances. The record is saved before the task so run
        // can find it by the id in the task context.
        instance.setClusterId(proxies.nullSafeGetUnlocked(clusterId).getId());
        return tasks.submit("Add load balancer instance " + param.getName(), Map.of("instanceId",
                save(instance, param).getId()), List.of(ObproxyLbServiceImpl.class));
    }

    @Override
    public void run(TaskContext context) {
        ObproxyLbInstanceEntity instance = find(instances, context.getLong("instanceId"));
        if (instance.getLbInstanceId() == null) {
            // The balancer instance is created with the cluster's SQL port.
            int port = proxies.nullSafeGetCluster(instance.getClusterId()).getSqlPort();
            instance.setLbInstanceId(call(instance, (lb, s) -> lb.createInstance(s, instance.getName(), port)));
            instances.save(instance);
        }
        // Every server of the cluster gets weight 100, whether or not it is running.
        weigh(List.of(instance), servers.findByClusterIdOrderById(instance.getClusterId()).stream()
                .map(s -> s.getId()).toList(), 100);
    }

    @Override
    public LBInstance updateLBInstance(Long id, LBInstanceConfigParam param) {
        return copy(save(find(instances, id), param), new LBInstance());
    }

    /** Deletes the instance at its load balancer and here. */
    @Override
    public void deleteLBInstance(Long id, boolean skipException) {
        ObproxyLbInstanceEntity instance = find(instances, id);
        try {
            // The balancer call runs even when the instance was never created there, and its
            // failure is then ignored, as it is with skipException. Any other failure is rethrown
            // and the record is kept.
            call(instance, (lb, s) -> lb.deleteInstance(s, instance.getLbInstanceId()));
        } catch (RuntimeException e) {
            if (!skipException && instance.getLbInstanceId() != null) {
                throw e;
            }
        }
        instances.delete(instance);
    }

    @Override
    public List<LBInstance> listLBInstance(Long clusterId) {
        return instances.findByClusterId(clusterId).stream().map(i -> copy(i, new LBInstance())).toList();
    }

    /** The cluster's instances as JSON: their services, names and configs. */
    @Override
    @SneakyThrows
    public Resource exportLbInstanceConfig(Long id) {
        // Copied into LBInstanceConfigParam, so the file carries only the fields an instance is
        // configured with.
        return new ByteArrayResource(objectMapper.writeValueAsBytes(instances.findByClusterId(id).stream()
                .map(i -> copy(i, new LBInstanceConfigParam())).toList()));
    }

    @Override
    public List<LBInstance> parseLbInstanceConfigFile(MultipartFile file) {
        List<LBInstance> parsed = null;
        try {
            parsed = objectMapper.readValue(file.getInputStream(), new TypeReference<>() {});
        } catch (Exception e) {
            // refused below
        }
        // Refused when nothing was parsed or any entry lacks a name or service id; an empty list
        // passes.
        ExceptionUtils.illegalArgs(parsed != null && parsed.stream().allMatch(i -> i.getName() != null
                && i.getLbServiceId() != null), "not a load balancer instance file");
        return parsed;
    }

    @Override
    public void clearObproxiesWeight(Long id, List<Long> obproxyServerIds) {
        weigh(instances.findByClusterId(id), obproxyServerIds, 0);
    }

    @Override
    public void restoreObproxiesWeight(Long id, List<Long> obproxyServerIds) {
        weigh(instances.findByClusterId(id), obproxyServerIds, 100);
    }

    /** Sets the weight of the proxies at the instances that exist at their load balancers. */
    private void weigh(List<ObproxyLbInstanceEntity> lbs, List<Long> serverIds, int weight) {
        // Instances not yet created at their balancer are skipped. Servers are fetched per
        // instance from that instance's cluster, and each is addressed as ip:sqlPort.
        lbs.stream().filter(i -> i.getLbInstanceId() != null).forEach(i -> proxies.nullSafeGetServers(
                i.getClusterId(), serverIds).forEach(p -> call(i, (lb, s) -> lb.setWeight(s, i.getLbInstanceId(),
                p.getIp() + ":" + p.getSqlPort(), weight))));
    }

    /** Saves the service with its passwd encrypted. */
    private LBService save(ObproxyLbServiceEntity entity, LBServiceConfigParam param) {
        ExceptionUtils.illegalArgs(clients.stream().anyMatch(c -> c.getFactoryName().equals(param.getFactoryName())),
                "unknown load balancer factory " + param.getFactoryName());
        // A missing passwd, or the text null, keeps the stored encrypted one, so updates may leave
        // it out; any other value is encrypted.
        Object passwd = param.getConfig().get("passwd");
        passwd = passwd == null || "null".equals(passwd) ? entity.getConfig().get("passwd")
                : credentials.encrypt(passwd.toString());
        // The config map that copyProperties set is replaced by a copy, so passwd is not written
        // into param's map.
        BeanUtils.copyProperties(param, entity);
        entity.setConfig(new HashMap<>(param.getConfig()));
        entity.getConfig().put("passwd", passwd);
        Long id = services.save(entity).getId();
        // Returns the service as listLBService shows it, without passwd.
        return listLBService(null).stream().filter(s -> s.getId().equals(id)).findFirst().orElseThrow();
    }

    private ObproxyLbInstanceEntity save(ObproxyLbInstanceEntity instance, LBInstanceConfigParam param) {
        // find throws NotFoundException for an unknown or null service id, so nothing is saved in
        // that case.
        find(services, param.getLbServiceId());
        BeanUtils.copyProperties(param, instance);
        return instances.save(instance);
    }

    private <T> T call(ObproxyLbInstanceEntity instance, BiFunction<LoadBalancerClient, Map<String, Object>, T> call) {
        ObproxyLbServiceEntity service = find(services, instance.getLbServiceId());
        // A copy, so the decrypted passwd never reaches the stored entity.
        Map<String, Object> config = new HashMap<>(service.getConfig());
        config.put("passwd", credentials.decrypt((String) config.get("passwd")));
        // Uses the first client whose factory name matches; if none matches, orElseThrow throws
        // NoSuchElementException.
        return call.apply(clients.stream().filter(c -> c.getFactoryName().equals(service.getFactoryName()))
                .findFirst().orElseThrow(), config);
    }

    private static <T> T find(JpaRepository<T, Long> repository, Long id) {
        // A null id is reported as not found instead of being passed to findById.
        return Optional.ofNullable(id).flatMap(repository::findById).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, "load balancer " + id));
    }

}
