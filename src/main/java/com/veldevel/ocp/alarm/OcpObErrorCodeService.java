package com.veldevel.ocp.alarm;

/** The error codes of the database, for alarms; nothing reads them yet. */
public interface OcpObErrorCodeService {}
