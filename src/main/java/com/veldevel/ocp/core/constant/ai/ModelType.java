package com.veldevel.ocp.core.constant.ai;

/** What a large model does for the AI assistant: answer chat, or turn text into embedding vectors. */
public enum ModelType {
    CHAT,
    EMBEDDING
}
