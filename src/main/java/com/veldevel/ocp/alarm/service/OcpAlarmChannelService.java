package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.model.OcpChannel;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface OcpAlarmChannelService {

    /** Keeps the channel once its kind's settings are there; names are unique. */
    OcpChannel create(OcpChannel channel);

    /**
     * Checked the same way as create; the id must exist.
     */
    OcpChannel update(OcpChannel channel);

    void delete(Long id);

    /** createAtOrderBy (asc or desc) sorts by creation time instead of the page's sort. */
    Page<OcpChannel> fetch(String createAtOrderBy, Pageable pageable);

    /**
     * Throws NotFoundException when no channel has the id.
     */
    OcpChannel getShouldExists(Long id);
}
