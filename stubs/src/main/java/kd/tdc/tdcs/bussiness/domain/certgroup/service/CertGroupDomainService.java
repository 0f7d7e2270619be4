// Stand-in for the platform's CertGroupDomainService: certification groups (tdcs_certificationgroup) from the
// store, their member entry certcentry filled from the group's tdcs_certmemberentry rows (boid = group id).
package kd.tdc.tdcs.bussiness.domain.certgroup.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class CertGroupDomainService {

    private static final String ENTITY = "tdcs_certificationgroup";

    public DynamicObject[] queryByIds(List<Long> ids, String selectFields) {
        List<DynamicObject> groups = Store.query(ENTITY, new QFilter[]{new QFilter("id", "in", ids)}, "id");
        groups.forEach(CertGroupDomainService::fillMembers);
        return groups.toArray(new DynamicObject[0]);
    }

    /** The group of the id, or null. */
    public DynamicObject queryOne(long id) {
        DynamicObject group = Store.load(ENTITY, id);
        if (group != null) {
            fillMembers(group);
        }
        return group;
    }

    /** The entry rows are the member rows, with the same ids. */
    private static void fillMembers(DynamicObject group) {
        DynamicObjectCollection entry = group.getDynamicObjectCollection("certcentry");
        entry.clear();
        for (DynamicObject member : Store.query("tdcs_certmemberentry", new QFilter[]{new QFilter("boid", "=", group.getLong("id"))}, "id")) {
            DynamicObject row = entry.addNew();
            for (DynamicProperty property : entry.getDynamicObjectType().properties()) {
                if (member.getDataEntityType().getProperty(property.getName()) != null) {
                    row.set(property.getName(), member.get(property.getName()));
                }
            }
        }
    }
}
