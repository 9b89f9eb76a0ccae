package com.veldevel.ocp.core.task.engine.runner;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Getter;

import org.slf4j.helpers.MessageFormatter;

/** What a running subtask sees: its task's values (kept in the metadb) and its own log. */
public class TaskContext {

    @Getter
    private final Long taskId;

    @Getter
    private final Long subtaskId;

    /**
     * The engine's own map; puts are seen by later subtasks and saved with the task.
     */
    private final Map<String, Object> values;

    private final StringBuilder log = new StringBuilder();

    public TaskContext(Long taskId, Long subtaskId, Map<String, Object> values) {
        this.taskId = taskId;
        this.subtaskId = subtaskId;
        this.values = values;
    }

    public String get(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public Long getLong(String key) {
        Object value = values.get(key);
        // Numbers are cut by longValue (2.9 gives 2); other values are parsed, and an unparsable
        // string throws NumberFormatException.
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    /** Sets a value of the task; it is saved when the subtask ends, whether it succeeds or not. */
    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** Appends a line to the subtask's log, with {} placeholders filled as SLF4J fills them. */
    public void log(String format, Object... args) {
        // Each line starts with the current time.
        log.append(OffsetDateTime.now()).append(' ')
                .append(MessageFormatter.arrayFormat(format, args).getMessage()).append('\n');
    }

    public String getLog() {
        return log.toString();
    }
}
