/*
 * Manages alarm rules and evaluates them on a schedule. Create and update run check, which
 * requires an operator and a threshold for any rule with a metric and requires its expression to
 * parse. The scheduled evaluate goes through the enabled rules with a metric. For each one it
 * resolves the expression, reads the recent samples, groups them into targets by the scope's
 * labels, and raises an alarm through OcpAlarmService for each target that crosses the threshold
 * within the bounds. It then recovers the rule's active alarms whose targets did not cross in that
 * round. Reads for a single rule go through get, which throws not-found for an unknown alarm type.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.helper.AlarmTargetMatcher;
import com.veldevel.ocp.alarm.metadb.repo.AlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmEventRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmGroupRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmMetricEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmMetricRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmTemplateRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmRuleReq;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRules;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.collect.MetricExpression;
import com.veldevel.ocp.monitor.collect.MetricStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class OcpAlarmRuleServiceImpl extends AlarmConfigService<AlarmRuleEntity, OcpAlarmRule>
        implements OcpAlarmRuleService {

    /** The labels that name a target of each scope; a metric is summed over the rest. */
    private static final Map<OcpAlarmScope, List<String>> TARGET_LABELS = Map.of(OcpAlarmScope.CLUSTER,
            List.of("cluster"), OcpAlarmScope.TENANT, List.of("cluster", "tenant"), OcpAlarmScope.HOST,
            List.of("host_ip"), OcpAlarmScope.SERVICE, List.of("cluster", "svr_ip"));

    /**
     * check admits only these strings. crosses has a case for each of them, with != handled by its
     * default branch.
     */
    private static final Set<String> OPERATORS = Set.of(">", ">=", "<", "<=", "==", "!=");

    private final AlarmRuleRepository ruleRepository;
    private final AlarmGroupRepository groupRepository;
    private final AlarmTemplateRepository templateRepository;
    private final AlarmEventRepository eventRepository;
    private final MonitorMetricItemRepository metricItemRepository;
    private final AlarmMetricRepository alarmMetricRepository;
    private final MetricStore metricStore;
    private final OcpAlarmService alarmService;

    public OcpAlarmRuleServiceImpl(AlarmRuleRepository ruleRepository, AlarmGroupRepository groupRepository,
            AlarmTemplateRepository templateRepository, AlarmEventRepository eventRepository,
            MonitorMetricItemRepository metricItemRepository, AlarmMetricRepository alarmMetricRepository,
            MetricStore metricStore, OcpAlarmService alarmService) {
        // The base class receives the rule repository, factories for a new entity and a new model,
        // and the text that names this kind of config.
        super(ruleRepository, AlarmRuleEntity::new, OcpAlarmRule::new, "alarm rule");
        this.ruleRepository = ruleRepository;
        this.groupRepository = groupRepository;
        this.templateRepository = templateRepository;
        this.eventRepository = eventRepository;
        this.metricItemRepository = metricItemRepository;
        this.alarmMetricRepository = alarmMetricRepository;
        this.metricStore = metricStore;
        this.alarmService = alarmService;
    }

    @Override
    public OcpAlarmRule create(OcpAlarmRule rule) {
        // The alarm type identifies a rule, so a second rule with the same type is refused before
        // the metric is checked.
        ExceptionUtils.illegalArgs(ruleRepository.findByAlarmType(rule.getAlarmType()).isEmpty(),
                "alarm type exists: " + rule.getAlarmType());
        check(rule);
        // The builtIn and groupName property names are passed to the base create along with the
        // rule; update passes the same pair.
        return create(rule, "builtIn", "groupName");
    }

    @Override
    public OcpAlarmRules queryAlarmRules(QueryAlarmRuleReq req, Integer page, Integer size) {
        // The target filters from the list and from the JSON become matcher strings, and an empty
        // result means no target filter.
        List<String> targets = AlarmTargetMatcher.matchers(req.getTargets(), req.getTargetJson());
        // All rules are filtered in memory and then paged. A null or empty level list keeps every
        // level. When target matchers are given, a rule without targets is dropped, and a rule is
        // kept only if one of its targets equals one of the matchers.
        return page(new OcpAlarmRules(), all().filter(r -> either(OcpAppType.fromValue(req.getAppType()),
                r.getAppType()) && either(OcpAlarmScope.fromValue(req.getScope()), r.getScope())
                && (req.getLevels() == null || req.getLevels().isEmpty() || req.getLevels().contains(r.getLevel()))
                && like(req.getKeyword(), r.getAlarmType(), r.getName(), r.getDescription())
                && either(req.getIsBuildIn(), r.isBuiltIn()) && either(req.getIsEnabled(), r.isEnabled())
                && (targets.isEmpty() || r.getTargets() != null && r.getTargets().stream().anyMatch(targets::contains)))
                .toList(), page, size);
    }

    @Override
    public OcpAlarmRule getByAlarmTypeWithGroupName(String alarmType, Long alarmTemplateId) {
        // An unknown alarm type fails here, before the template is looked at.
        OcpAlarmRule rule = toModel(get(alarmType));
        if (alarmTemplateId != null) {
            // A missing template is a not-found error. So is a template that lacks this alarm
            // type, and so is one with no type list.
            List<String> types = templateRepository.findById(alarmTemplateId).orElseThrow(() -> new NotFoundException(
                    ErrorCodes.COMMON_NOT_FOUND, "alarm template " + alarmTemplateId)).getAlarmTypes();
            ExceptionUtils.notFound(types != null && types.contains(alarmType), ErrorCodes.COMMON_NOT_FOUND,
                    "alarm rule " + alarmType + " of template " + alarmTemplateId);
        }
        // Every group listing the type contributes its name, joined with commas in repository
        // order; with no such group the name is an empty string.
        rule.setGroupName(groupRepository.findAll().stream().filter(g -> g.getAlarmTypes() != null
                && g.getAlarmTypes().contains(alarmType)).map(g -> g.getName()).collect(Collectors.joining(",")));
        return rule;
    }

    @Override
    public OcpAlarmRule update(OcpAlarmRule rule) {
        check(rule);
        // The stored entity is looked up by the incoming alarm type, so an update cannot change a
        // rule's type and fails for an unknown one.
        return save(get(rule.getAlarmType()), rule, "builtIn", "groupName");
    }

    @Override
    public void delete(String alarmType) {
        ruleRepository.delete(get(alarmType));
    }

    @Override
    @Transactional
    public void delete(List<String> alarmTypes) {
        // The single deletes run in turn inside this one transaction; the first unknown type stops
        // the loop with the not-found error.
        alarmTypes.forEach(this::delete);
    }

    @Override
    public List<String> listFilterLabels(List<String> alarmTypes) {
        // The LinkedHashSet drops repeated label names and keeps the order in which they were
        // first seen. A TENANT rule adds cluster and then tenant, followed by the label names of
        // each of its targets.
        Set<String> labels = new LinkedHashSet<>();
        for (AlarmRuleEntity rule : ruleRepository.findByAlarmTypeIn(alarmTypes)) {
            // A scope with no entry in TARGET_LABELS adds no names.
            labels.addAll(TARGET_LABELS.getOrDefault(rule.getScope(), List.of()));
            if (rule.getTargets() != null) {
                rule.getTargets().forEach(t -> labels.addAll(AlarmTargetMatcher.labels(t).keySet()));
            }
        }
        return new ArrayList<>(labels);
    }

    /**
     * Evaluates each enabled rule with a metric on the fresh samples: per target of its scope among them, an alarm
     * is raised while the value crosses the threshold and ends when it no longer does. The rule's targets and those
     * of the enabled templates holding its type, if there are any, bound where it raises alarms.
     */
    @Scheduled(initialDelayString = "${ocp.alarm.rule.evaluate.interval.seconds:60}",
            fixedDelayString = "${ocp.alarm.rule.evaluate.interval.seconds:60}", timeUnit = TimeUnit.SECONDS)
    public void evaluate() {
        for (AlarmRuleEntity rule : ruleRepository.findAll()) {
            // Disabled rules and rules without a metric are never evaluated, so their active
            // alarms are not recovered here either.
            if (!rule.isEnabled() || rule.getMetric() == null) {
                continue;
            }
            try {
                evaluate(rule);
            } catch (RuntimeException e) {
                log.warn("Alarm rule {} not evaluated: {}", rule.getAlarmType(), e.getMessage());
            }
        }
    }

    private void evaluate(AlarmRuleEntity rule) {
        // The expression is resolved again on every run, so a changed metric definition takes
        // effect on the next round.
        String expr = expr(rule.getMetric());
        // recent maps each series name to its samples; the expression is evaluated later with a
        // lookup into this same map.
        var recent = metricStore.recent(MetricExpression.seriesOf(expr));
        List<String> keys = TARGET_LABELS.getOrDefault(rule.getScope(), List.of());
        Set<Map<String, String>> targets = new LinkedHashSet<>();
        recent.values().forEach(samples -> samples.forEach(sample -> {
            Map<String, String> target = new LinkedHashMap<>();
            // Each sample is reduced to the scope's target labels only. For TENANT, a sample with
            // cluster=c1, tenant=t1 and svr_ip labels becomes {cluster=c1, tenant=t1}.
            keys.forEach(key -> target.put(key, sample.labels().get(key)));
            // A sample missing any target label names no target and is skipped; the set joins
            // samples from several series that share one target.
            if (!target.containsValue(null)) {
                targets.add(target);
            }
        }));
        // The rule's targets are copied into a mutable list because the targets of the templates
        // holding this type are added to them.
        List<String> bounds = new ArrayList<>(rule.getTargets() == null ? List.of() : rule.getTargets());
        templateRepository.findAll().stream().filter(t -> t.isEnabled() && t.getAlarmTypes() != null
                && t.getAlarmTypes().contains(rule.getAlarmType()) && t.getTargets() != null)
                .forEach(t -> bounds.addAll(t.getTargets()));
        // Collects the targets that crossed in this round; the recovery pass below keeps exactly
        // these.
        Set<String> crossed = new HashSet<>();
        for (Map<String, String> labels : targets) {
            String target = AlarmTargetMatcher.target(labels);
            // A null value, as when the expression has no data for these labels, raises nothing
            // and leaves the target out of crossed, so its active alarm gets recovered.
            Double value = MetricExpression.evaluate(expr, name -> recent.getOrDefault(name, List.of()), labels);
            if (value != null && crosses(value, rule.getOperator(), rule.getThreshold())
                    && AlarmTargetMatcher.matches(target, bounds)) {
                crossed.add(target);
                OcpAlarm alarm = new OcpAlarm();
                alarm.setAlarmType(rule.getAlarmType());
                alarm.setAppType(rule.getAppType());
                alarm.setScope(rule.getScope());
                alarm.setLevel(rule.getLevel());
                alarm.setTarget(target);
                // With no summary set, the summary becomes the rule name followed by the value. A
                // value of 91.234 is shown as 91.23, and the description reads like cpu = 91.23 >
                // 80.0.
                alarm.setSummary((rule.getSummary() == null ? rule.getName() + ": ${value}" : rule.getSummary())
                        .replace("${value}", String.format("%.2f", value)).replace("${alarmTarget}", target));
                alarm.setDescription(String.format("%s = %.2f %s %s", rule.getMetric(), value, rule.getOperator(),
                        rule.getThreshold()));
                // OcpAlarmService.create opens a new event the first time and only refreshes and
                // counts the current event when it is called again, so each round repeats this
                // call for every crossing target.
                alarmService.create(alarm);
            }
        }
        // Only ACTIVE events are listed here, so silenced alarms of the rule are not recovered by
        // this pass.
        for (AlarmEventEntity event : eventRepository.findByAlarmTypeAndStatusAndTargetStartingWith(
                rule.getAlarmType(), OcpAlarmStatus.ACTIVE, "")) {
            // A target is recovered when it fell back, lost its samples, or left the bounds.
            if (!crossed.contains(event.getTarget())) {
                alarmService.recover(rule.getAlarmType(), event.getTarget(), "back within the threshold");
            }
        }
    }

    /** The expression of the metric meta of that name, or the metric as an expression itself. */
    private String expr(String metric) {
        // Monitor metric items win over alarm metrics of the same name, and a name found in
        // neither is used as the expression text itself.
        return metricItemRepository.findByMetric(metric).map(MonitorMetricItemEntity::getExpr).or(() ->
                alarmMetricRepository.findByMetric(metric).map(AlarmMetricEntity::getExpr)).orElse(metric);
    }

    private static boolean crosses(double value, String operator, double threshold) {
        // A null operator makes this switch throw NullPointerException, which the scheduled loop
        // logs. Any other string not matched by a case is treated as !=, and == compares the
        // doubles exactly.
        return switch (operator) {
            case ">" -> value > threshold;
            case ">=" -> value >= threshold;
            case "<" -> value < threshold;
            case "<=" -> value <= threshold;
            case "==" -> value == threshold;
            default -> value != threshold;
        };
    }

    private void check(OcpAlarmRule rule) {
        // A rule without a metric needs no operator or threshold and is not checked further.
        if (rule.getMetric() != null) {
            ExceptionUtils.illegalArgs(OPERATORS.contains(rule.getOperator()) && rule.getThreshold() != null,
                    "a rule with a metric needs an operator of " + OPERATORS + " and a threshold");
            try {
                // Parsing the series names is enough to validate the expression; the result is not
                // kept.
                MetricExpression.seriesOf(expr(rule.getMetric()));
            } catch (IllegalArgumentException e) {
                // The parser's IllegalArgumentException is turned into the illegal-argument error,
                // with its message prefixed by metric:.
                ExceptionUtils.illegalArgs(false, "metric: " + e.getMessage());
            }
        }
    }

    private AlarmRuleEntity get(String alarmType) {
        return ruleRepository.findByAlarmType(alarmType).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, "alarm rule " + alarmType));
    }
}
