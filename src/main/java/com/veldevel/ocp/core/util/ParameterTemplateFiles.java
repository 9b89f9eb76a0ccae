package com.veldevel.ocp.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import org.springframework.beans.BeanUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

/** Parameter template files: written in the form a template is created from, read back as a new template. */
public final class ParameterTemplateFiles {

    private ParameterTemplateFiles() {}

    /** The template's properties copied into the file form, written by the mapper (JSON or YAML). */
    @SneakyThrows
    public static Resource export(ObjectMapper mapper, Object template, Object file) {
        // Copies the properties whose names and types match; the file form's other properties keep
        // their own values.
        BeanUtils.copyProperties(template, file);
        // @SneakyThrows lets the mapper's checked exception pass unchecked.
        return new ByteArrayResource(mapper.writeValueAsBytes(file));
    }

    /** The file read as the type; refused with the message when it is not of its form or fails the check. */
    public static <T> T parse(ObjectMapper mapper, MultipartFile file, Class<T> type, Predicate<T> check,
            String message) {
        T template = null;
        try {
            // A read or syntax error leaves the template null.
            template = mapper.readValue(file.getInputStream(), type);
        } catch (IOException e) {
            // refused below
        }
        // The check is only tested on a non-null template. Unreadable input and a failed check
        // both give the same message.
        ExceptionUtils.illegalArgs(template != null && check.test(template), message);
        return template;
    }
}
