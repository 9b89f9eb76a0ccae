package com.veldevel.ocp.backup.model;

import lombok.Data;

/**
 * A restore task in the history.
 */
@Data
public class RestoreHistoryTask {
}
