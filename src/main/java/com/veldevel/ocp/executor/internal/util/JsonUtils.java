package com.veldevel.ocp.executor.internal.util;

/** The common JSON helper under the executor's name. */
public final class JsonUtils extends com.veldevel.ocp.common.json.JsonUtils {}
