package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/** JSON conversion with one shared Jackson mapper (java.time as ISO text, unknown fields ignored). */
@Slf4j
public class JsonUtils {

    /**
     * Shared by every caller and thread-safe once configured, so it must not be reconfigured after
     * first use.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    protected JsonUtils() {}

    /** Serializes the object; null (logged) on failure, so callers that only record JSON never fail. */
    public static String toJsonString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException ex) {
            // A null object never gets here: Jackson writes it as the text null.
            log.warn("failed to serialize {} to json, reason:{}", object.getClass().getName(), ex.getMessage());
            return null;
        }
    }

    /** Parses JSON text into a tree; null (logged) for bad text, so a bad setting reads as a missing one. */
    public static JsonNode parseJsonString(String json) {
        // Only JsonProcessingException is caught here; any other exception reaches the caller.
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException ex) {
            log.warn("failed to parse json, reason:{}", ex.getMessage());
            return null;
        }
    }

    /** Converts a JSON array into a list of the type; empty (logged) when an element does not convert. */
    public static <T> List<T> readValueList(JsonNode node, Class<T> elementType) {
        try {
            // convertValue reports a failed conversion as IllegalArgumentException, so that is
            // what is caught.
            return MAPPER.convertValue(node, MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
        } catch (IllegalArgumentException ex) {
            log.warn("failed to convert json to a list of {}, reason:{}", elementType.getName(), ex.getMessage());
            return Collections.emptyList();
        }
    }
}
