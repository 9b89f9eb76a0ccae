/*
 * Spring AOP advice that records audit events around public controller methods and around the
 * three task-retry endpoints. For controller calls, it looks up the audit metadata by declaring
 * class and method name, evaluates a SpEL resource-identifier expression against the arguments and
 * builds event params, all before the method runs. After a normal return, events are either tied
 * to the task ids found in the result or saved as SUCCESS. On an exception, events are saved as
 * FAILED with a JSON reason, unless the exception type is ignored, and the exception is then
 * rethrown. Every audit step runs inside safeExecute, so audit failures are only logged and never
 * change what the controller returns or throws.
 */
package com.veldevel.ocp.server.common.aspect;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.common.lang.function.Safety;
import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.core.task.engine.model.SubtaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.service.audit.AuditEventParamFactory;
import com.veldevel.ocp.service.audit.AuditEventService;
import com.veldevel.ocp.service.audit.apsara.AuditEventSLSService;
import com.veldevel.ocp.service.audit.model.AuditEventMeta;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;
import com.veldevel.ocp.service.task.model.WrappedTaskInstance;
import com.veldevel.ocp.service.task.param.BatchRetryTaskParam;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.StandardReflectionParameterNameDiscoverer;
import org.springframework.core.annotation.Order;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Slf4j
@Aspect
@Component
@Order
@ConditionalOnProperty(name = "ocp.audit.enabled", havingValue = "true", matchIfMissing = true)
public class OperationEventAspect {

    private final AuditEventParamFactory auditEventParamFactory;
    /**
     * Both the parser and the name discoverer are built in the constructor rather than injected,
     * and are reused by every call.
     */
    private final ExpressionParser parser;
    private final AuditEventService auditEventService;
    private final I18nService i18nService;
    /**
     * getParameterNames can return null when parameter names cannot be read, so both callers check
     * for a null array before pairing names with arguments.
     */
    private final StandardReflectionParameterNameDiscoverer nameDiscoverer;

    // we should filter password in audit event record
    private static final List<String> HIDDEN_PARAMS_EVENTS = ImmutableList.of("CHANGE_USER_PASSWORD", "UPDATE_AUTH_PD");
    /**
     * Read only when apsaraAuditEnabled is set, to pass the current request URL to the second log
     * sink.
     */
    private HttpServletRequest request;

    /**
     * Defaults to false; when true it adds role, operator and uid fields to each event and also
     * sends the batch through AuditEventSLSService.
     */
    @Value("${apsara.audit.enabled:false}")
    private Boolean apsaraAuditEnabled;

    public OperationEventAspect(AuditEventParamFactory auditEventParamFactory,
                                AuditEventService auditEventService,
                                I18nService i18nService, HttpServletRequest request) {
        this.auditEventParamFactory = auditEventParamFactory;
        this.auditEventService = auditEventService;
        this.i18nService = i18nService;
        this.parser = new SpelExpressionParser();
        this.nameDiscoverer = new StandardReflectionParameterNameDiscoverer();
        this.request = request;
    }

    /**
     * Matches public methods of types in any package under server whose segment starts with
     * "controller", such as server.common.controller.TaskController, so the retry methods are
     * matched by this pointcut as well as by taskOperation.
     */
    @Pointcut("within(com.veldevel.ocp..*) "
            + "&& execution(public * com.veldevel.ocp.server..controller*..*(..))")
    public void eventAudit() {}

    @Pointcut("within(com.veldevel.ocp..*) "
            + "&& (execution(public * com.veldevel.ocp.server.common.controller.TaskController.retryTask(..)) "
            + "|| execution(public * com.veldevel.ocp.server.common.controller.TaskController.retrySubtask(..)) "
            + "|| execution(public * com.veldevel.ocp.server.common.controller.TaskController.batchRetryTask(..)))")
    public void taskOperation() {}

    /**
     * Params are built from the arguments before the method runs; an empty list, whether from
     * missing metadata or a failed build, means the call runs with no auditing.
     */
    @Around("eventAudit()")
    public Object aroundAuditEvent(final ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        // build audit event param
        List<CreateAuditEventParam> params = buildCreateParams(method, joinPoint.getArgs());

        // if audit event is not set, just return the method result.
        if (CollectionUtils.isEmpty(params)) {
            // This proceed sits outside the try, so an exception thrown here passes through with
            // no event recorded.
            return joinPoint.proceed();
        }

        try {
            // execute the method
            Object proceedResult = joinPoint.proceed();
            // saveAuditEvents swallows its own failures, so the result is returned even if
            // auditing breaks.
            saveAuditEvents(params, proceedResult);
            return proceedResult;
        } catch (Exception ex) {
            // Only Exception is caught; an Error bypasses this block and leaves no FAILED event.
            if (notIgnoreExceptions(ex)) {
                String failedReason = JsonUtils.toJsonString(generateFailedReason(ex));
                saveAuditEventsWithStatus(params, EventStatus.FAILED, failedReason);
            }
            // The original exception is rethrown unchanged, so callers see the same failure with
            // or without auditing.
            throw ex;
        }
    }

    @Around("taskOperation()")
    public Object aroundRetryTask(final ProceedingJoinPoint joinPoint) throws Throwable {
        return proceedTaskOperation(joinPoint);
    }

    /**
     * Unlike the metadata path, events here come from the factory, one per retried task id, and
     * ids that yield no param are dropped.
     */
    private Object proceedTaskOperation(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        // Any failure while reading the ids falls back to an empty list, which leads straight to
        // an unaudited proceed.
        List<Long> taskIdList = Safety.safeExecute(() -> getRetryTaskIdList(args)).orElse(new ArrayList<>());
        List<CreateAuditEventParam> paramList;
        // if audit event is not set, just return the method result.
        if (CollectionUtils.isEmpty(paramList = buildCreateParamForRetryTasks(taskIdList))) {
            return joinPoint.proceed();
        }
        try {
            // execute the method
            Object proceedResult = joinPoint.proceed();
            saveAuditEvents(paramList, proceedResult);
            return proceedResult;
        } catch (Exception ex) {
            if (notIgnoreExceptions(ex)) {
                String failedReason = JsonUtils.toJsonString(generateFailedReason(ex));
                saveAuditEventsWithStatus(paramList, EventStatus.FAILED, failedReason);
            }
            throw ex;
        }
    }

    /**
     * Only the first argument is inspected: a Long gives one id, a BatchRetryTaskParam gives its
     * id list, and anything else gives an empty list, which turns auditing off for that call.
     */
    private List<Long> getRetryTaskIdList(Object[] args) {
        if (ArrayUtils.isEmpty(args)) {
            return new ArrayList<>();
        }
        if (args[0] instanceof Long) {
            return Collections.singletonList((Long) args[0]);
        }
        if (args[0] instanceof BatchRetryTaskParam) {
            return ((BatchRetryTaskParam) args[0]).getTaskInstanceIdList();
        }
        return new ArrayList<>();
    }

    /**
     * Each id is wrapped separately, so one failing lookup skips only that id. The factory already
     * returns an Optional, and safeExecute wraps it again, which is why an absent outer value is
     * mapped to Optional.empty().
     */
    private List<CreateAuditEventParam> buildCreateParamForRetryTasks(List<Long> taskIdList) {
        List<CreateAuditEventParam> paramList = new ArrayList<>();
        for (Long taskId : taskIdList) {
            Optional<CreateAuditEventParam> param = safeExecute(() ->
                    auditEventParamFactory.buildCreateParamForRetryTask(taskId)).orElse(Optional.empty());
            param.ifPresent(paramList::add);
        }
        return paramList;
    }

    private void saveAuditEventsWithStatus(List<CreateAuditEventParam> params, EventStatus status, String failedReason) {
        // The lambda returns nothing, so it binds to the Runnable overload, and any failure inside
        // discards the whole batch after logging it.
        safeExecute(() -> {
            // One timestamp is taken so that every event in the batch gets the same end time.
            OffsetDateTime endTime = OffsetDateTime.now();
            // peek mutates the caller's param objects in place, so the same list handed to
            // sendSLSLog below already carries the status, end time and reason.
            auditEventService.batchCreateAuditEvents(params.stream().peek(param -> {
                param.setStatus(status);
                param.setEndTime(endTime);
                param.setFailedReason(failedReason);
                if (apsaraAuditEnabled) {
                    // The current user is read with get(); if no user details are present, this
                    // throws and, through safeExecute, no event from this batch is stored.
                    param.setRole(((AuthenticatedUser) SecurityUtils.getCurrentUserDetails().get()).getApsaraRole());
                    param.setOperatorName((String) ((AuthenticatedUser) SecurityUtils.getCurrentUserDetails().get())
                            .getExtraProperties().get("aliyunID"));
                    param.setAliUid(((AuthenticatedUser) SecurityUtils.getCurrentUserDetails().get()).getAliUid());
                }
            }).collect(Collectors.toList()));
            if (apsaraAuditEnabled) {
                // The bean is fetched from the context at call time and is reached only after
                // batchCreateAuditEvents has succeeded.
                AuditEventSLSService auditEventSLSService = BeanUtils.getBean(AuditEventSLSService.class);
                auditEventSLSService.sendSLSLog(params, status, endTime, request.getRequestURL().toString());
            }
        });

    }

    /**
     * For example, a SuccessResponse wrapping a TaskInstance with id 42 yields [42], and the
     * events are then handed to saveAsyncAuditEvents with that id instead of being marked SUCCESS
     * now.
     */
    private void saveAuditEvents(List<CreateAuditEventParam> params, Object proceedResult) {
        safeExecute(() -> {
            // parse task id list from method proceed result
            List<Long> taskIdList = parseTaskIdListFromProceedResult(proceedResult);
            if (CollectionUtils.isNotEmpty(taskIdList)) {
                // if the execute result is a task instance, make the audit event's status related to the instance.
                auditEventService.saveAsyncAuditEvents(params, taskIdList);
            } else {
                // if the execute result has no task instance, just create the audit event with success status.
                saveAuditEventsWithStatus(params, EventStatus.SUCCESS, null);
            }
        });
    }

    /**
     * An OcpException yields its code and its message localized from the error key and args; any
     * other exception yields COMMON_OPERATE_ERROR and its raw message. Either message is cut to
     * 1024 characters, and null is returned if building the reason throws.
     */
    private FailedReason generateFailedReason(Exception ex) {
        return safeExecute(() -> {
            if (ex instanceof OcpException) {
                // get i18n message from executed failed exception
                ErrorCode code = ((OcpException) ex).getErrorCode();
                Object[] args = ((OcpException) ex).getArgs();
                return new FailedReason(code.getCode(),
                        StringUtils.truncate(i18nService.i18n(code.getKey(), args), 1024));
            } else {
                // other exceptions, record error code and message
                return new FailedReason(ErrorCodes.COMMON_OPERATE_ERROR.getCode(),
                        StringUtils.truncate(ex.getMessage(), 1024));
            }
        }).orElse(null);
    }

    /**
     * Lombok supplies the getters and the two-argument constructor; instances exist only to be
     * turned into a JSON string by JsonUtils.
     */
    @Data
    @AllArgsConstructor
    private class FailedReason {
        private String errorCode;
        private String errorMessage;
    }

    /**
     * Checks run in order and the first match wins. A SubtaskInstance contributes its parent task
     * id rather than its own, and a list's element type is judged from its first element alone.
     */
    private static List<Long> parseTaskIdListFromResultData(Object resultData) {
        if (resultData instanceof SubtaskInstance) {
            return Collections.singletonList(((SubtaskInstance) resultData).getTaskId());
        }

        if (resultData instanceof WrappedTaskInstance) {
            return Collections.singletonList(((WrappedTaskInstance) resultData).getId());
        }

        if (resultData instanceof TaskInstance) {
            return Collections.singletonList(((TaskInstance) resultData).getId());
        }

        if (resultData instanceof List && CollectionUtils.isNotEmpty((List<?>) resultData)) {
            List<?> list = (List<?>) resultData;
            if (list.get(0) instanceof WrappedTaskInstance) {
                return list.stream().map(v -> (WrappedTaskInstance) v)
                        .map(WrappedTaskInstance::getId)
                        .collect(Collectors.toList());
            }
            if (list.get(0) instanceof TaskInstance) {
                return list.stream().map(v -> (TaskInstance) v)
                        .map(TaskInstance::getId)
                        .collect(Collectors.toList());
            }
        }
        // Only a DATA_BACKUP_NOW response is mapped, taking the task ids of the first ops result;
        // a null id list becomes empty.
        if (resultData instanceof BackupCommonResponse
                && ((BackupCommonResponse) resultData).getObBackupTaskType() == ObBackupTaskType.DATA_BACKUP_NOW) {
            return Optional.ofNullable(((BackupObjectOpsResult) ((BackupCommonResponse) resultData)
                    .getBackupObjectOpsResultList().get(0)).getTaskIdList())
                    .orElse(Collections.emptyList());
        }
        return Collections.emptyList();
    }

    /**
     * Only a SuccessResponse is unwrapped, and one level of IterableData is unwrapped further into
     * its contents. Any other return value leaves resultData null, which produces an empty list
     * and therefore a SUCCESS event.
     */
    private static List<Long> parseTaskIdListFromProceedResult(Object proceedResult) {
        Object resultData = null;
        if (proceedResult instanceof SuccessResponse) {
            resultData = ((SuccessResponse<?>) proceedResult).getData();
        }
        if (resultData instanceof IterableResponse.IterableData) {
            resultData = ((IterableResponse.IterableData<?>) resultData).getContents();
        }
        return parseTaskIdListFromResultData(resultData);
    }

    private List<CreateAuditEventParam> buildCreateParams(Method method, Object[] args) {
        // Returning null when no enabled metadata exists becomes an empty Optional and then an
        // empty list, the same outcome as when any step here throws.
        return safeExecute(() -> {
            Optional<AuditEventMeta> optional =
                    auditEventService.findAuditEventMetaByMethodSignatureIfEnable(getMethodSignature(method));
            if (!optional.isPresent()) {
                return null;
            }
            AuditEventMeta auditEventMeta = optional.get();
            List<?> identifiers = parseResourceIdentifier(method, args, auditEventMeta.getResourceIdentifier());
            boolean multiEvent = isMultiEvent(identifiers, method);
            Map<String, Object> apiParams = getApiParams(auditEventMeta, method, args);
            return auditEventParamFactory.buildCreateParams(identifiers, auditEventMeta, apiParams, multiEvent);
        }).orElse(Collections.emptyList());
    }

    /**
     * Returns true only when there are at least two identifiers, the declared return type is
     * exactly IterableResponse and its first type argument is TaskInstance. For example, ids
     * [1,2,3] with IterableResponse<TaskInstance> gives true, while the same ids with
     * IterableResponse<WrappedTaskInstance> gives false.
     */
    private boolean isMultiEvent(List<?> identifiers, Method method) {
        if (CollectionUtils.size(identifiers) <= 1) {
            // if there is only one resource identifier parsed, save a single event.
            return false;
        }
        if (method.getReturnType() != IterableResponse.class) {
            // if the method return type is not IterableResponse, save a single event.
            return false;
        }
        Type type = method.getGenericReturnType();
        // the only situation that the method return a list of audit events is
        // 1. return type is IterableResponse
        // 2. is parameterized with TaskInstance
        Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
        return ArrayUtils.isNotEmpty(typeArguments) && typeArguments[0] == TaskInstance.class;
    }

    /**
     * The lookup key is the declaring class's full name, a dot, and the method name, e.g.
     * "com.veldevel.ocp.server.common.controller.TaskController.retryTask". Overloads share one
     * key.
     */
    private String getMethodSignature(Method method) {
        return method.getDeclaringClass().getName() + '.' + method.getName();
    }

    /**
     * Arguments are keyed by parameter name in declaration order. For the events listed in
     * HIDDEN_PARAMS_EVENTS, no argument is kept at all, so the map stays empty.
     */
    private Map<String, Object> getApiParams(AuditEventMeta auditEventMeta, Method method, Object[] args) {
        Map<String, Object> apiParams = Maps.newHashMap();
        if (!HIDDEN_PARAMS_EVENTS.contains(auditEventMeta.getEventName())) {
            String[] paraNameArr = nameDiscoverer.getParameterNames(method);
            if (Objects.nonNull(paraNameArr)) {
                IntStream.range(0, paraNameArr.length).forEach(idx -> apiParams.put(paraNameArr[idx], (args[idx])));
            }
        }
        return apiParams;
    }

    /**
     * With no expression, a list holding one empty string is returned, so exactly one event is
     * built.
     */
    private List<?> parseResourceIdentifier(Method method, Object[] args, String resourceIdentifier) {
        // if resource identifier expression is null, create a single audit event
        if (StringUtils.isEmpty(resourceIdentifier)) {
            return Lists.newArrayList("");
        }
        // reflect method
        String[] paraNameArr = nameDiscoverer.getParameterNames(method);
        // parse expression to evaluate resource identifier list
        Expression expression = parser.parseExpression(resourceIdentifier);
        // Each argument is bound as a SpEL variable under its parameter name. For example, the
        // expression "#ids" with ids = [5, 6] evaluates to [5, 6], and a null or empty result is
        // normalized to an empty list.
        EvaluationContext context = new StandardEvaluationContext();
        if (!Objects.isNull(paraNameArr)) {
            for (int idx = 0; idx < paraNameArr.length; idx++) {
                context.setVariable(paraNameArr[idx], args[idx]);
            }
        }
        List<?> values = expression.getValue(context, List.class);
        return CollectionUtils.isEmpty(values) ? Collections.emptyList() : values;
    }

    /**
     * Both the JDK and the project IllegalArgumentException, as well as NotFoundException, skip
     * the FAILED event but are still rethrown by the advice.
     */
    private static boolean notIgnoreExceptions(Exception ex) {
        // invalid argument and not found exceptions are not recorded
        return !(ex instanceof IllegalArgumentException)
                && !(ex instanceof com.veldevel.ocp.core.exception.IllegalArgumentException)
                && !(ex instanceof NotFoundException);
    }

    /**
     * A null result and a thrown exception both come back as an empty Optional; only the exception
     * message is logged, with no stack trace.
     */
    private static <T> Optional<T> safeExecute(Supplier<T> supplier) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (Exception ex) {
            log.error("something wrong occurred when proceed audit event, reason:{}", ex.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Block lambdas that return nothing resolve to this overload, while lambdas that return a
     * value resolve to the Supplier form above.
     */
    private static void safeExecute(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception ex) {
            log.error("something wrong occurred when proceed audit event, reason:{}", ex.getMessage());
        }
    }
}
