// Stand-in for the platform's IHrtiService: the capacity items a job may use, rows of hrti_jobcapacityitem
// (job, capacityitem, createorg) in the store.
package kd.tdc.tdcs.bussiness.infrastructure.client.hrti.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public interface IHrtiService {

    static IHrtiService getInstance() {
        return new IHrtiService() {
        };
    }

    /** The ids of the capacity items of the job, as set up by the creating org. */
    default List<Long> queryCapacityItemIds(long jobId, long createOrgId) {
        List<Long> ids = new ArrayList<>();
        QFilter[] filters = {new QFilter("job", "=", jobId), new QFilter("createorg", "=", createOrgId)};
        for (DynamicObject row : Store.query("hrti_jobcapacityitem", filters, "id")) {
            if (!ids.contains(row.getLong("capacityitem.id"))) {
                ids.add(row.getLong("capacityitem.id"));
            }
        }
        return ids;
    }
}
