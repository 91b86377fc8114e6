/*
 * Computes an order-preserving list difference.
 */
package kd.ai.ids.core.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 列表工具
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * 差集：source 中不在 excluded 里的元素，保持 source 的顺序；source 为 null 时返回空列表
     */
    public static <T> List<T> diff(List<T> source, List<T> excluded) {
        List<T> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        // Membership uses equals and hashCode through a HashSet; duplicates in source that are not
        // excluded are all kept.
        Set<T> excludedSet = excluded == null ? new HashSet<T>() : new HashSet<>(excluded);
        for (T item : source) {
            if (!excludedSet.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
