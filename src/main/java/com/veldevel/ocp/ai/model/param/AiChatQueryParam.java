/*
 * Chat query input: the session id and the question text.
 */
package com.veldevel.ocp.ai.model.param;

import lombok.Data;

@Data
public class AiChatQueryParam {

    private Long sessionId;

    private String question;
}
