// Stand-in for the platform's BaseDataServiceHelper: the base data an org may use are the rows of that org,
// by the entity's field useorg, createorg or org (the first it has); an entity without one is shared by all.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Meta;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        DynamicObjectType type = Meta.type(entity);
        for (String field : new String[]{"useorg", "createorg", "org"}) {
            if (type.getProperty(field) != null) {
                return new QFilter(field, "=", orgId == null ? 0L : orgId);
            }
        }
        return new QFilter("id", "is not null", null);
    }
}
