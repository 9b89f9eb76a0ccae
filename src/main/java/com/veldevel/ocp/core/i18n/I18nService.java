package com.veldevel.ocp.core.i18n;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/** Gives the message of a key in the current request's language; an unknown key gives the key itself. */
@Service
@RequiredArgsConstructor
public class I18nService {

    private final MessageSource messageSource;

    /**
     * Numbers become strings first so MessageFormat prints them as-is: 12345 stays "12345" instead
     * of a localized "12,345".
     */
    public String i18n(String key, Object... args) {
        // A null args array is passed on as null, and null elements stay null.
        Object[] plain = args == null ? null
                : Arrays.stream(args).map(arg -> arg instanceof Number ? String.valueOf(arg) : arg).toArray();
        return messageSource.getMessage(key, plain, key, LocaleContextHolder.getLocale());
    }
}
