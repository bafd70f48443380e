/*
 * Singleton helpers for lists of TimedEntry items. One collapses a history to its latest entry
 * re-stamped with a time, and the other appends an entry only when its value differs from the last
 * one.
 */
package com.app.sdk.core.util;

import com.app.sdk.core.util.history.TimedEntry;

import java.util.List;
import java.util.Objects;

public final class ListHelper {

    public final static ListHelper INSTANCE = new ListHelper();

    private ListHelper() {
        // singleton
    }

    /**
     * Replaces a non-empty list by one holding only its last entry, moved to {@code time}.
     */
    public final <T, H extends TimedEntry<T, H>> List<H> filterByTime(List<H> list, long time) {
        // An empty input comes back as the same list object, while a non-empty one yields a new
        // one-element list.
        return (list.isEmpty())
                ? list :
                kotlin.collections.CollectionsKt.listOf(
                        kotlin.collections.CollectionsKt.last(list).withTime(time)
                );
    }

    public final <T, H extends TimedEntry<T, H>> void addIfDifferent(List<H> list, H toAdd) {
        // Only values are compared, using the null-safe Objects.equals, so repeating the last
        // value is skipped even if the time differs; the list must accept add.
        if (list.isEmpty() || !Objects.equals(kotlin.collections.CollectionsKt.last(list).getValue(), toAdd.getValue())) {
            list.add(toAdd);
        }
    }
}
