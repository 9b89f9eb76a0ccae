/*
 * Data holder for the outcome of a credential check, as a list of Entry rows. Each entry has a
 * number, name, target type, pass flag and message. Both classes get a no-argument and an
 * all-argument constructor.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CredentialValidateResult {

    private List<Entry> entries;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Entry {

        private Long number;

        private String name;

        private AccessTargetType targetType;

        private boolean passed;

        private String message;
    }
}
