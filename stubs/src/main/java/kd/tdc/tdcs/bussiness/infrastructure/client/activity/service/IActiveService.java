// Stand-in for the platform's IActiveService: the handlers of an activity instance (tdcs_activityins, field
// handlers: users) in the store.
package kd.tdc.tdcs.bussiness.infrastructure.client.activity.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;
import standin.Store;

public interface IActiveService {

    static IActiveService getInstance() {
        return new IActiveService() {
        };
    }

    /** Makes the users the handlers of the activity instance. */
    default void assignTask(long activityInsId, List<Long> userIds, String comment) {
        Host.effect("activity " + activityInsId + ": assigned to users " + userIds);
        DynamicObject activity = Store.load("tdcs_activityins", activityInsId);
        if (activity == null) {
            return;
        }
        DynamicObjectCollection handlers = activity.getDynamicObjectCollection("handlers");
        handlers.clear();
        userIds.forEach(userId -> handlers.addNew().set("fbasedataid", userId));
        Store.save(activity);
    }
}
