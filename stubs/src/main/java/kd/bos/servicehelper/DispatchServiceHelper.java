/* Stand-in for the platform: calls a business service of an app; the project registers its service classes in resource files "dispatch/services.properties". */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A registration line is "cloud.app.ServiceName = class name", e.g.
 * "ai.ids.SpecialService = kd.ai.ids.core.service.dispatch.SpecialService". One instance of each class
 * serves every call; the method is found by name and number of arguments.
 */
public class DispatchServiceHelper {

    /** Where the registrations are read from (every such resource on the class path). */
    public static final String REGISTRY = "dispatch/services.properties";

    private static Properties registry;
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    /**
     * Looks up one shared service instance and calls its first public method with this name and
     * argument count, all in this process. The platform instead sends the call to the app's
     * service through its dispatch layer.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = service(cloudId + "." + appId + "." + serviceName);
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("service " + serviceName + " has no method " + methodName + " taking " + args.length + " arguments");
    }

    private static synchronized Object service(String key) {
        Object service = INSTANCES.get(key);
        if (service == null) {
            String cls = registry().getProperty(key);
            if (cls == null) {
                throw new IllegalArgumentException("no business service registered as " + key);
            }
            try {
                service = Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create business service " + cls, e);
            }
            INSTANCES.put(key, service);
        }
        return service;
    }

    private static Properties registry() {
        if (registry == null) {
            Properties all = new Properties();
            try {
                Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources(REGISTRY);
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        all.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            registry = all;
        }
        return registry;
    }
}
