/*
 * Manages report definitions in the metadb and fills them in later. createReport checks the chosen
 * fields against the type entity's readable simple properties and stores a row. syncReportStatus
 * loads every record of that entity through its Spring Data repository and stores the spreadsheet
 * bytes in the row, which downloadReport then serves. The status moves from CREATING to SUCCESSFUL
 * or FAILED, and content stays null unless writing succeeded.
 */
package com.veldevel.ocp.report.center;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterEntity;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterRepository;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.report.center.model.ReportCenterField;
import com.veldevel.ocp.report.center.model.ReportCenterSummary;
import com.veldevel.ocp.report.center.params.CreateReportParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.support.Repositories;
import org.springframework.stereotype.Service;

/**
 * Reports of the metadb's clusters, tenants or hosts: created CREATING, written as an .xlsx spreadsheet (a row for each
 * record, a column for each chosen field) by syncReportStatus on its schedule.
 */
@Slf4j
@Service
public class ReportCenterService {

    @Autowired
    private ReportCenterRepository reportRepository;
    @Autowired
    private ApplicationContext applicationContext;

    public ReportCenterSummary createReport(CreateReportParam param) {
        // Only names queryTargetFields returns pass, so write can later read each one through a
        // getter; repeated names still pass containsAll and give repeated columns.
        List<String> known = queryTargetFields(param.getReportType()).stream().map(ReportCenterField::getName)
                .toList();
        ExceptionUtils.illegalArgs(known.containsAll(param.getFields()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "fields " + param.getFields());
        ReportCenterEntity entity = new ReportCenterEntity();
        entity.setName(param.getName());
        entity.setReportType(param.getReportType());
        // Stored comma-joined; write splits on commas to get the columns back in the same order,
        // which holds because property names contain no comma.
        entity.setFields(String.join(",", param.getFields()));
        entity.setStatus("CREATING");
        entity.setCreateTime(OffsetDateTime.now());
        // Built from the entity returned by save, so the summary carries its stored id.
        return summary(reportRepository.save(entity));
    }

    public Page<ReportCenterSummary> queryReports(String nameLike, List<ReportType> types, Pageable pageable) {
        return reportRepository.search(nameLike, types, pageable).map(this::summary);
    }

    public void deleteReport(Long id) {
        reportRepository.delete(get(id));
    }

    /** The spreadsheet of a report that is written; its file name without the .xlsx. */
    public Resource downloadReport(Long id) {
        ReportCenterEntity report = get(id);
        // Content is set only when a spreadsheet was written, so CREATING and FAILED reports are
        // refused with their status in the message.
        ExceptionUtils.illegalArgs(report.getContent() != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "report " + id + " is " + report.getStatus());
        return new ByteArrayResource(report.getContent()) {
            @Override
            public String getFilename() {
                return report.getName();
            }
        };
    }

    /** The simple (text, number, time, enum) properties of the type's entity. */
    public List<ReportCenterField> queryTargetFields(ReportType type) {
        // Getter-less properties are dropped because write reads values through getters, and
        // "class" is dropped since getClass makes it a property of every bean.
        return Arrays.stream(BeanUtils.getPropertyDescriptors(type.getEntityClass())).filter(p -> p.getReadMethod()
                != null && BeanUtils.isSimpleValueType(p.getPropertyType()) && !"class".equals(p.getName())).map(
                        p -> new ReportCenterField(p.getName(), p.getPropertyType().getSimpleName())).toList();
    }

    /** Writes the spreadsheet of each report still CREATING. */
    public void syncReportStatus() {
        Repositories repositories = new Repositories(applicationContext);
        for (ReportCenterEntity report : reportRepository.findByStatus("CREATING")) {
            try {
                // No repository for the entity class makes orElseThrow throw
                // NoSuchElementException, and one that is not a CrudRepository fails the cast;
                // both are RuntimeExceptions and mark the report FAILED. findAll loads every
                // record of the entity.
                report.setContent(write(report, repositories.getRepositoryFor(report.getReportType()
                        .getEntityClass()).map(r -> ((CrudRepository<?, ?>) r).findAll()).orElseThrow()));
                report.setStatus("SUCCESSFUL");
            } catch (IOException | RuntimeException e) {
                log.warn("Report {} not written", report.getId(), e);
                report.setStatus("FAILED");
                report.setErrorMessage(e.getMessage());
            }
            // Set and saved on both outcomes, so each report leaves CREATING after one attempt.
            report.setFinishTime(OffsetDateTime.now());
            reportRepository.save(report);
        }
    }

    private static byte[] write(ReportCenterEntity report, Iterable<?> records) throws IOException {
        String[] fields = report.getFields().split(",");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Workbook workbook = new Workbook(out, "ocp", "1.0");
        // One sheet named after the report type's enum name; row 0 holds the field names as
        // headers.
        Worksheet sheet = workbook.newWorksheet(report.getReportType().name());
        for (int c = 0; c < fields.length; c++) {
            sheet.value(0, c, fields[c]);
        }
        int r = 1;
        // Each record fills row r, starting at 1 below the header.
        for (Object record : records) {
            BeanWrapperImpl bean = new BeanWrapperImpl(record);
            for (int c = 0; c < fields.length; c++) {
                // Reads through the getter; an unknown name throws here, which syncReportStatus
                // turns into FAILED.
                Object value = bean.getPropertyValue(fields[c]);
                // Numbers become numeric cells, null leaves the cell empty, and anything else,
                // such as an enum or OffsetDateTime, is written as its toString text.
                if (value instanceof Number number) {
                    sheet.value(r, c, number);
                } else if (value != null) {
                    sheet.value(r, c, value.toString());
                }
            }
            r++;
        }
        // finish writes the workbook out to the stream, so it must run before the bytes are taken.
        workbook.finish();
        return out.toByteArray();
    }

    private ReportCenterEntity get(Long id) {
        // Unknown ids raise NotFoundException for delete and download alike.
        return reportRepository.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                "report " + id));
    }

    private ReportCenterSummary summary(ReportCenterEntity entity) {
        return Beans.copy(entity, new ReportCenterSummary());
    }
}
