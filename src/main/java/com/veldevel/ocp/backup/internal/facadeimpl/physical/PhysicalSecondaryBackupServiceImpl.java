package com.veldevel.ocp.backup.internal.facadeimpl.physical;

import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

/**
 * Lists the secondary backup tasks (copies of backup sets and archived logs to a second storage).
 */
@Slf4j
@Service
public class PhysicalSecondaryBackupServiceImpl {

    public Page<DataSecondaryBackupTask> listDataSecondaryBackupTasks(QueryDataSecondaryBackupTaskParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<LogSecondaryBackupTask> listLogSecondaryBackupTasks(QueryLogSecondaryBackupTaskParam param) {
        throw new UnsupportedOperationException("not yet");
    }
}
