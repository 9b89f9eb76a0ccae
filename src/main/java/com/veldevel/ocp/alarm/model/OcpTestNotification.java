package com.veldevel.ocp.alarm.model;

import lombok.Data;

/** A message to try a channel with; the answer adds whether it went and the message id or error. */
@Data
public class OcpTestNotification {

    /**
     * Title and content are what the channel is tried with.
     */
    private String title;

    private String content;

    private boolean success;

    private String message;
}
