// Stand-in for the platform's CommOrgApplicationService: the members of a certification group, read from the
// store's tdcs_certmemberentry rows.
package kd.tdc.tdcs.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class CommOrgApplicationService {

    public DynamicObjectCollection getCertificationGroupMember(long groupId) {
        DynamicObjectCollection members = new DynamicObjectCollection(Meta.type("tdcs_certmemberentry"));
        members.addAll(Store.query("tdcs_certmemberentry", new QFilter[]{new QFilter("boid", "=", groupId)}, null));
        return members;
    }
}
