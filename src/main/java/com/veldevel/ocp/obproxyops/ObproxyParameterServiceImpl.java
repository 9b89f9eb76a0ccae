package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameter;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameterChange;
import com.veldevel.ocp.obproxyops.model.ObproxyParameterTemplate;
import com.veldevel.ocp.obproxyops.model.ParameterInfo;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.QueryObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.RefreshObproxyServerParameterParam;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/** Proxy cluster parameters, their history and templates. */
@Service
public class ObproxyParameterServiceImpl implements ObproxyParameterService {

    @Override
    public List<ParameterInfo> listObproxyParameterInfo(String name, String version) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<ObproxyClusterParameter> listObproxyClusterParameters(Long id, boolean onlyGlobal) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance changeObproxyClusterParameters(Long id, List<ChangeObproxyParameterParam> params) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance deleteObproxyClusterParameters(Long id, List<DeleteObproxyParameterParam> params) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<ObproxyClusterParameterChange> listObproxyClusterParameterChanges(Long id, String name, String operator,
            OffsetDateTime startTime, OffsetDateTime endTime) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance refreshObproxyServerParameter(Long id, RefreshObproxyServerParameterParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public Page<ObproxyParameterTemplate> listObproxyParameterTemplates(
            QueryObproxyParameterTemplateRequest request, Pageable pageable) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObproxyParameterTemplate getObproxyParameterTemplate(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObproxyParameterTemplate createObproxyParameterTemplate(ObproxyParameterTemplateRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObproxyParameterTemplate updateObproxyParameterTemplate(Long id, ObproxyParameterTemplateRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void deleteObproxyParameterTemplate(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public Resource exportObproxyParameterTemplate(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObproxyParameterTemplate parseObproxyParameterTemplateFile(MultipartFile file) {
        throw new UnsupportedOperationException("not yet");
    }
}
