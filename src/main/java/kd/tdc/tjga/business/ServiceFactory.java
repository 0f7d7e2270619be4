/*
 * Holds one shared instance of each of two project services in a static map that is filled once
 * when the class loads, and hands them out by class. Every caller gets the same instance, so any
 * state a service keeps is shared by all callers.
 */
package kd.tdc.tjga.business;

import java.util.HashMap;
import java.util.Map;

import kd.tdc.tjga.business.application.service.EligibilityApplicationService;
import kd.tdc.tjga.business.application.service.TJGARecordService;

/**
 * 服务工厂：按服务类型取得项目服务的单例
 */
public final class ServiceFactory {

    /**
     * Keyed by the exact service class, so looking up a superclass or interface finds nothing.
     */
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>(4);

    static {
        SERVICES.put(TJGARecordService.class, new TJGARecordService());
        SERVICES.put(EligibilityApplicationService.class, new EligibilityApplicationService());
    }

    private ServiceFactory() {
    }

    /**
     * 取得服务实例
     *
     * @param serviceClass 服务类型
     * @param <T>          服务类型
     * @return 服务实例，未注册时为 null
     */
    public static <T> T getService(Class<T> serviceClass) {
        // Class.cast passes null through, so an unregistered type returns null rather than
        // throwing.
        return serviceClass.cast(SERVICES.get(serviceClass));
    }
}
