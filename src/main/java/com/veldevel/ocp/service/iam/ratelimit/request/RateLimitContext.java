/*
 * One call to count: the limited object's type and id and the resource name, which join into the
 * policy key.
 */
package com.veldevel.ocp.service.iam.ratelimit.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RateLimitContext {

    private String objectType;
    private String objectId;
    private String resource;
}
