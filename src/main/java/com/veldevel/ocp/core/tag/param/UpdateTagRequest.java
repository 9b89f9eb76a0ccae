package com.veldevel.ocp.core.tag.param;

/**
 * Same fields and limits as creating; an update replaces all of them.
 */
public class UpdateTagRequest extends CreateTagRequest {}
