// Stand-in for the platform's ServiceFactory: gives the service of an interface, a new instance of its
// implementation class "<interface>Impl".
package kd.bos.service;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        try {
            return type.cast(Class.forName(type.getName() + "Impl").getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No service for " + type.getName(), e);
        }
    }
}
