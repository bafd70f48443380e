/*
 * Singleton that invokes a supplied function only when a flavor list contains "unityLite", and
 * returns null otherwise. runOnDefaultFlavors runs that same check against a fixed two-entry list.
 */
package com.app.sdk.core.util;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Runs code only for particular build variant flavors.
 */
public final class FlavorChecker {

    public final static FlavorChecker INSTANCE = new FlavorChecker();

    private FlavorChecker() {
        // singleton
    }

    public final <T> T runOnDefaultFlavors(Function0<? extends T> toRun) {
        return runIfUnityLite(
                toRun,
                kotlin.collections.CollectionsKt.listOf(new String[]{"nativeapp", "nativeappTest"})
        );
    }

    public final < T> T runIfUnityLite(Function0<? extends T> toRun, List<String> flavors) {
        // null stays the result whenever the flavor is absent, so callers must handle null even
        // when T is declared non-null.
        T result = null;
        if (flavors.contains("unityLite")) {
            result = toRun.invoke();
        }
        return result;
    }

    public final boolean hasUnityLiteFlavor(List<String> flavors) {
        // Uses a linear scan with a constant-first equals, so null entries cause no error; an
        // empty list gives false.
        for (final String candidate : flavors) {
            if ("unityLite".equals(candidate)) {
                return true;
            }
        }
        return false;
    }
}
