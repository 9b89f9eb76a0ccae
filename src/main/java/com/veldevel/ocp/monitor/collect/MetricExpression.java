/*
 * Parses an expression by recursive descent and computes its value in the same pass; one instance
 * serves one call and holds the text, the read position, the sample source, the label filter and
 * the series names met. The grammar runs sum → product → factor, with factor as a parenthesised
 * sum, a number, rate(series{...}) or series{...}. seriesOf parses against a source with no
 * samples only to collect names and raise syntax errors; evaluate parses against real samples. A
 * series with no matching samples, a rate lacking two samples, or a division by zero yields null,
 * and null carries through every operator to the result.
 */
package com.veldevel.ocp.monitor.collect;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Metric expressions: numbers, series with label selectors, rate(series), + - * / and parentheses. */
public final class MetricExpression {

    /**
     * Unsigned, with optional decimals and no exponent; a leading '-' as in "-1" is a syntax
     * error, as no rule accepts it.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");
    /**
     * "rate" matches this too; not followed by '(' it is read as a series named rate.
     */
    private static final Pattern NAME = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");
    /**
     * A label value runs to the next double quote; there is no escape for a quote inside it.
     */
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    private final String text;
    private final Function<String, List<Sample>> data;
    private final Map<String, String> filter;
    /**
     * Names in order of first appearance, each once, even if read several times.
     */
    private final Set<String> series = new LinkedHashSet<>();
    /**
     * Index of the next unread character; every reading method advances it.
     */
    private int pos;

    public record Sample(Map<String, String> labels, double value, OffsetDateTime time) {}

    private MetricExpression(String text, Function<String, List<Sample>> data, Map<String, String> filter) {
        this.text = text;
        this.data = data;
        this.filter = filter;
    }

    /** The series the expression reads; a syntax error is an IllegalArgumentException that says where. */
    public static Set<String> seriesOf(String expr) {
        // Every series reads as empty, so values come out null, but all names are still recorded
        // and syntax is fully checked.
        MetricExpression expression = new MetricExpression(expr, name -> List.of(), Map.of());
        expression.parse();
        return expression.series;
    }

    /** The value of the expression over the samples (newest first) of each series, for the filter's labels. */
    public static Double evaluate(String expr, Function<String, List<Sample>> data, Map<String, String> filter) {
        return new MetricExpression(expr, data, filter).parse();
    }

    /**
     * After the outer sum any non-space character is an error, e.g. "a b" fails with "unexpected
     * 'b' at 3".
     */
    private Double parse() {
        Double value = sum();
        skipSpaces();
        if (pos < text.length()) {
            throw error("unexpected '" + text.charAt(pos) + "'");
        }
        return value;
    }

    /**
     * Left-associative: "a - b - c" is (a - b) - c.
     */
    private Double sum() {
        Double value = product();
        while (true) {
            if (eat('+')) {
                value = apply(value, product(), Double::sum);
            } else if (eat('-')) {
                value = apply(value, product(), (a, b) -> a - b);
            } else {
                return value;
            }
        }
    }

    /**
     * Binds tighter than sum, so "1 + 2 * 3" is 7; a zero divisor makes the quotient null, not
     * infinity.
     */
    private Double product() {
        Double value = factor();
        while (true) {
            if (eat('*')) {
                value = apply(value, factor(), (a, b) -> a * b);
            } else if (eat('/')) {
                value = apply(value, factor(), (a, b) -> b == 0 ? null : a / b);
            } else {
                return value;
            }
        }
    }

    /**
     * Tried in order: '(' first, then a number, then a name, so "2x" reads the number 2 and then
     * fails on x.
     */
    private Double factor() {
        if (eat('(')) {
            Double value = sum();
            expect(')');
            return value;
        }
        String number = next(NUMBER);
        if (number != null) {
            return Double.valueOf(number);
        }
        String name = next(NAME);
        if (name == null) {
            throw error("a number, a series or '(' expected");
        }
        // rate takes one series with an optional selector, not a general expression, and needs the
        // closing ')'.
        if (name.equals("rate") && eat('(')) {
            String rated = next(NAME);
            if (rated == null) {
                throw error("a series expected");
            }
            Double value = value(rated, selector(), true);
            expect(')');
            return value;
        }
        return value(name, selector(), false);
    }

    private Map<String, String> selector() {
        Map<String, String> selector = new HashMap<>();
        // "{}" is allowed and selects nothing extra; a repeated key keeps its last value.
        if (eat('{') && !eat('}')) {
            do {
                String key = next(NAME);
                expect('=');
                Matcher quoted = QUOTED.matcher(text).region(pos, text.length());
                if (key == null || !quoted.lookingAt()) {
                    throw error("label=\"value\" expected");
                }
                pos = quoted.end();
                selector.put(key, quoted.group(1));
            } while (eat(','));
            expect('}');
        }
        return selector;
    }

    private Double value(String name, Map<String, String> selector, boolean rate) {
        series.add(name);
        // Selector labels override filter labels with the same key, e.g. filter cluster=c1 with
        // {cluster="c2"} asks for c2.
        Map<String, String> wanted = new HashMap<>(filter);
        wanted.putAll(selector);
        // A sample matches when its labels include every wanted pair, extra labels allowed;
        // matches are grouped by their exact label set, keeping each group's samples in the source
        // order.
        Map<Map<String, String>, List<Sample>> sets = data.apply(name).stream()
                .filter(s -> s.labels().entrySet().containsAll(wanted.entrySet()))
                .collect(Collectors.groupingBy(Sample::labels, LinkedHashMap::new, Collectors.toList()));
        // No matching sample in any set gives null, not 0.
        if (sets.isEmpty()) {
            return null;
        }
        double total = 0;
        for (List<Sample> set : sets.values()) {
            if (!rate) {
                // Takes the first, i.e. newest, sample of each label set and sums them, e.g. two
                // servers at 10 and 5 give 15.
                total += set.get(0).value();
            } else if (set.size() < 2) {
                return null;
            } else {
                // Per-second increase between the two newest samples: 100 then 160 fifteen seconds
                // later gives 4.0; a drop clamps to 0, and a zero or negative gap counts as 0.
                double seconds = Duration.between(set.get(1).time(), set.get(0).time()).toMillis() / 1000.0;
                total += seconds <= 0 ? 0 : Math.max(0, set.get(0).value() - set.get(1).value()) / seconds;
            }
        }
        return total;
    }

    /**
     * Null on either side gives null, so one missing series nulls the whole expression.
     */
    private static Double apply(Double a, Double b, BinaryOperator<Double> operator) {
        return a == null || b == null ? null : operator.apply(a, b);
    }

    /**
     * Skips spaces, then matches only at the current position; on no match the position stays
     * after the spaces.
     */
    private String next(Pattern pattern) {
        skipSpaces();
        Matcher matcher = pattern.matcher(text).region(pos, text.length());
        if (!matcher.lookingAt()) {
            return null;
        }
        pos = matcher.end();
        return matcher.group();
    }

    private boolean eat(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!eat(c)) {
            throw error("'" + c + "' expected");
        }
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * The position shown is 1-based.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at " + (pos + 1) + " of '" + text + "'");
    }
}
