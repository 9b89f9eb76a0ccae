/*
 * Works through this metadb's PENDING replication tasks in id order, each naming a bean and method
 * of this platform with JSON arguments. It invokes the method by reflection, then records either
 * the JSON result as SUCCESSFUL or the error message as FAILED.
 */
package com.veldevel.ocp.ha.mc.scheduler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.metadb.repo.mc.ReplicationTaskEntity;
import com.veldevel.ocp.core.metadb.repo.mc.ReplicationTaskRepository;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/** Runs the replication tasks peers wrote into this metadb (calls of this platform's beans), writing back results. */
@Slf4j
@Component
@RequiredArgsConstructor
public class ReplicationTaskScheduler {

    private final ReplicationTaskRepository replicationTaskRepository;
    private final ApplicationContext applicationContext;
    private final ObjectMapper objectMapper;

    /**
     * synchronized keeps two threads calling this bean from working through the pending list at
     * once.
     */
    public synchronized void scheduleOnce() {
        for (ReplicationTaskEntity task : replicationTaskRepository.findByStatusOrderById("PENDING")) {
            try {
                String[] operation = task.getOperation().split("\\.", 2);
                Object bean = applicationContext.getBean(operation[0]);
                JsonNode args = objectMapper.readTree(task.getParams());
                // The first public method with the name, and with as many parameters as the JSON
                // array has elements, is taken. An operation without a dot, an unknown bean or no
                // matching method lands in the catch as FAILED.
                Method method = Arrays.stream(bean.getClass().getMethods()).filter(m -> m.getName()
                        .equals(operation[1]) && m.getParameterCount() == args.size()).findFirst().orElseThrow();
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = objectMapper.convertValue(args.get(i), objectMapper.constructType(
                            method.getGenericParameterTypes()[i]));
                }
                task.setResult(objectMapper.writeValueAsString(method.invoke(bean, values)));
                task.setStatus("SUCCESSFUL");
            } catch (Exception e) {
                // The invoked method's own exception is unwrapped, so its message is stored rather
                // than the reflection wrapper's. A null message is stored as "null".
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                log.warn("Replication task {} failed", task.getId(), cause);
                task.setResult(String.valueOf(cause.getMessage()));
                task.setStatus("FAILED");
            }
            replicationTaskRepository.save(task);
        }
    }
}
