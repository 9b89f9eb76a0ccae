package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.model.OcpChannel;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The notification channels kept in the metadb.
 */
public interface OcpAlarmChannelService {

    /** Checks the settings the channel's kind needs to send, then keeps it; names are unique. */
    OcpChannel create(OcpChannel channel);

    /** Replaces the channel of channel.getId() (a null secret keeps the stored one). */
    OcpChannel update(OcpChannel channel);

    void delete(Long id);

    /** A page of channels; createAtOrderBy asc or desc sorts them by creation time instead of the page's sort. */
    Page<OcpChannel> fetch(String createAtOrderBy, Pageable pageable);

    /** The channel; COMMON_NOT_FOUND when there is none. */
    OcpChannel getShouldExists(Long id);
}
