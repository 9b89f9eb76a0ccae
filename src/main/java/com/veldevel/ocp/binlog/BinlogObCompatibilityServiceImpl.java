package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.BinlogObCompatibilityCheckResult;
import com.veldevel.ocp.binlog.request.CheckBinlogCompatibilityRequest;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Implements BinlogObCompatibilityService.
 */
@Slf4j
@Service
public class BinlogObCompatibilityServiceImpl implements BinlogObCompatibilityService {

    @Override
    public List<BinlogObCompatibilityCheckResult> checkBinlogObCompatibility(Long id, CheckBinlogCompatibilityRequest request) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }
}
