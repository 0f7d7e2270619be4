// Stand-in for the platform's ServiceFactory: gives the service of an interface, through its static
// getInstance() when it has one, else a new instance of the implementation class "<interface>Impl".
package kd.bos.service;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        try {
            for (Method method : type.getMethods()) {
                if (method.getName().equals("getInstance") && method.getParameterCount() == 0
                        && Modifier.isStatic(method.getModifiers())) {
                    return type.cast(method.invoke(null));
                }
            }
            return type.cast(Class.forName(type.getName() + "Impl").getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No service for " + type.getName(), e);
        }
    }
}
