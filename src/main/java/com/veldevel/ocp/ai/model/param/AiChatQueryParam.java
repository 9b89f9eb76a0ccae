package com.veldevel.ocp.ai.model.param;

import lombok.Data;

/**
 * A question, in the given session or, without one, in a new session.
 */
@Data
public class AiChatQueryParam {

    private Long sessionId;

    private String question;
}
