package com.veldevel.ocp.core.tag.param;

/** The same fields, checks and answers as a new tag. */
public class UpdateTagRequest extends CreateTagRequest {}
