/*
 * Finds service implementations by a naming rule and keeps one instance per interface class for
 * the life of the JVM, shared by all callers.
 */
package kd.ai.ids.core.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务定位：每个服务接口 IXxxService 由 kd.ai.ids.core.service.impl.XxxServiceImpl 实现，
 * 首次取用时创建，此后复用同一实例
 */
public final class Services {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private Services() {
    }

    public static <T> T get(Class<T> type) {
        // computeIfAbsent on the concurrent map stores one instance per type; if creation throws,
        // nothing is stored and the next call tries again.
        return type.cast(INSTANCES.computeIfAbsent(type, Services::create));
    }

    private static Object create(Class<?> type) {
        // Drops the first letter of the interface's simple name, so IDataappService loads
        // kd.ai.ids.core.service.impl.DataappServiceImpl.
        String name = type.getSimpleName().substring(1);
        String implName = Services.class.getPackage().getName() + ".impl." + name + "Impl";
        try {
            return Class.forName(implName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("服务未实现: " + type.getName(), e);
        }
    }
}
