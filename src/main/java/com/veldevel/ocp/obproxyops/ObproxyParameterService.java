/*
 * Declares the reads and writes of proxy parameters and of reusable parameter templates. Parameter
 * changes and resets return a TaskInstance, so they are pushed to the proxies by a task, while
 * reads come back directly. Templates can be listed page by page, read, created, updated, deleted,
 * exported as a file, or parsed from an uploaded file.
 */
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
import org.springframework.web.multipart.MultipartFile;

public interface ObproxyParameterService {

    List<ParameterInfo> listObproxyParameterInfo(String name, String version);

    /**
     * In the implementation, a parameter counts as global when the cluster has a stored value for
     * its name, and onlyGlobal keeps only those.
     */
    List<ObproxyClusterParameter> listObproxyClusterParameters(Long id, boolean onlyGlobal);

    TaskInstance changeObproxyClusterParameters(Long id, List<ChangeObproxyParameterParam> params);

    TaskInstance deleteObproxyClusterParameters(Long id, List<DeleteObproxyParameterParam> params);

    /**
     * Null filters match everything; the time bounds are inclusive at both ends.
     */
    List<ObproxyClusterParameterChange> listObproxyClusterParameterChanges(Long id, String name, String operator,
            OffsetDateTime startTime, OffsetDateTime endTime);

    /**
     * Pushes the stored configuration again to the chosen servers without changing any stored
     * value.
     */
    TaskInstance refreshObproxyServerParameter(Long id, RefreshObproxyServerParameterParam param);

    Page<ObproxyParameterTemplate> listObproxyParameterTemplates(
            QueryObproxyParameterTemplateRequest request, Pageable pageable);

    ObproxyParameterTemplate getObproxyParameterTemplate(Long id);

    ObproxyParameterTemplate createObproxyParameterTemplate(ObproxyParameterTemplateRequest request);

    ObproxyParameterTemplate updateObproxyParameterTemplate(Long id, ObproxyParameterTemplateRequest request);

    void deleteObproxyParameterTemplate(Long id);

    Resource exportObproxyParameterTemplate(Long id);

    /**
     * The parsed template comes back with no id and is not saved.
     */
    ObproxyParameterTemplate parseObproxyParameterTemplateFile(MultipartFile file);
}
