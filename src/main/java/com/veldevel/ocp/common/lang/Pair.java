/*
 * Immutable generic pair record with an of factory that infers both types.
 */
package com.veldevel.ocp.common.lang;

public record Pair<L, R>(L left, R right) {

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }
}
