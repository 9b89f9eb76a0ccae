/*
 * Kinds of AI model: CHAT or EMBEDDING.
 */
package com.veldevel.ocp.core.constant.ai;

public enum ModelType {
    CHAT,
    EMBEDDING
}
