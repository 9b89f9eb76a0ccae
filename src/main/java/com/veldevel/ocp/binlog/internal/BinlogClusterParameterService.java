package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.internal.model.BinlogClusterParameterTemplate;
import com.veldevel.ocp.binlog.model.BinlogClusterParameter;
import com.veldevel.ocp.binlog.model.BinlogClusterParameterInfo;
import com.veldevel.ocp.binlog.request.BinlogClusterParameterTemplateRequest;
import com.veldevel.ocp.binlog.request.ModifyBinlogClusterParameterRequest;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParameterTemplateRequest;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class BinlogClusterParameterService {

    public List<BinlogClusterParameterInfo> listBinlogClusterParameterInfo(String version) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<BinlogClusterParameter> listBinlogClusterParameters(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    public void modifyBinlogClusterParameter(Long clusterId, ModifyBinlogClusterParameterRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<BinlogClusterParameterTemplate> listBinlogClusterParameterTemplates(
            QueryBinlogClusterParameterTemplateRequest request, Pageable pageable) {
        throw new UnsupportedOperationException("not yet");
    }

    public BinlogClusterParameterTemplate getBinlogClusterParameterTemplate(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    public BinlogClusterParameterTemplate createBinlogClusterParameterTemplate(
            BinlogClusterParameterTemplateRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    public BinlogClusterParameterTemplate updateBinlogClusterParameterTemplate(Long id,
            BinlogClusterParameterTemplateRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    public void deleteBinlogClusterParameterTemplate(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    public Resource exportBinlogClusterParameterTemplate(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    public BinlogClusterParameterTemplate parseBinlogClusterParameterTemplateFile(MultipartFile file) {
        throw new UnsupportedOperationException("not yet");
    }
}
