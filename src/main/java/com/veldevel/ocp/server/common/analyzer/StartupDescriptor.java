/*
 * Immutable holder that pairs a startup timeline with the Spring Boot version, which is read from
 * the running library when the object is constructed. Lombok generates getters for both fields.
 */
package com.veldevel.ocp.server.common.analyzer;

import lombok.Getter;

import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.context.metrics.buffering.StartupTimeline;

@Getter
public final class StartupDescriptor {
    private final String springBootVersion;
    private final StartupTimeline timeline;

    public StartupDescriptor(StartupTimeline timeline) {
        this.timeline = timeline;
        this.springBootVersion = SpringBootVersion.getVersion();
    }
}
