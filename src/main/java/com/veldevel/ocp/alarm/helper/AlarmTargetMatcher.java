/*
 * Converts alarm targets between their comma-separated label string and an ordered label map, and
 * tests targets against matchers written in the same form. A matcher matches when its label pairs
 * are a subset of the target's pairs, and a target passes if any one matcher matches.
 */
package com.veldevel.ocp.alarm.helper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/** Alarm targets are label pairs, "cluster=c1,tenant=t1"; a matcher holds some of them. */
public final class AlarmTargetMatcher {

    private static final ObjectMapper JSON = new ObjectMapper();

    private AlarmTargetMatcher() {}

    public static Map<String, String> labels(String target) {
        Map<String, String> labels = new LinkedHashMap<>();
        // A null target yields no labels, and empty pieces between commas are dropped. A piece
        // without "=" maps its trimmed text to an empty value. A repeated key keeps the later
        // value, so "a=1, a=2" gives {a=2}.
        for (String pair : StringUtils.split(StringUtils.defaultString(target), ',')) {
            labels.put(StringUtils.substringBefore(pair, "=").trim(), StringUtils.substringAfter(pair, "=").trim());
        }
        return labels;
    }

    public static String target(Map<String, String> labels) {
        // Pairs are joined in the map's order with no escaping, so a label that contains a comma
        // does not survive a trip back through labels.
        return labels.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
    }

    /** Whether the target holds every pair of one of the matchers; true without matchers. */
    public static boolean matches(String target, Collection<String> matchers) {
        if (matchers == null || matchers.isEmpty()) {
            return true;
        }
        Map<String, String> labels = labels(target);
        // Target "cluster=c1,tenant=t1" matches "cluster=c1" but not "cluster=c1,tenant=t2". An
        // empty matcher string has no pairs, so it matches every target.
        return matchers.stream().anyMatch(m -> labels.entrySet().containsAll(labels(m).entrySet()));
    }

    /** The matchers and the JSON object of labels as one more matcher. */
    public static List<String> matchers(List<String> targets, String targetJson) {
        // A null targets list starts an empty list, and the result is a new mutable list either
        // way.
        List<String> matchers = new ArrayList<>(targets == null ? List.of() : targets);
        if (StringUtils.isNotBlank(targetJson)) {
            try {
                Map<?, ?> labels = JSON.readValue(targetJson, Map.class);
                // Keys and values are turned to text by string concatenation, so {"cluster":"c1"}
                // becomes "cluster=c1".
                matchers.add(labels.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                        .collect(Collectors.joining(",")));
            } catch (JsonProcessingException e) {
                // Malformed JSON, or JSON that is not an object, becomes an illegal-argument error
                // naming targetJson.
                throw ExceptionUtils.newException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "targetJson");
            }
        }
        return matchers;
    }
}
