package com.veldevel.ocp.server.common.controller;

/**
 * Task endpoints (show and retry tasks) come with the task engine. OperationEventAspect's retry
 * pointcut names this type, and AspectJ rejects every pointcut of that aspect while the type is
 * missing (no audit event at all), so the type stands here first.
 */
public class TaskController {
}
