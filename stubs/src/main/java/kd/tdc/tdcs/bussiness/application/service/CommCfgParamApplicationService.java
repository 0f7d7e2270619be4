// Stand-in for the platform's CommCfgParamApplicationService: configuration parameters are rows of
// tdcs_commcfgparam (number, value) in the store.
package kd.tdc.tdcs.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class CommCfgParamApplicationService {

    private static final String ENTITY = "tdcs_commcfgparam";

    /** The value of the parameter, or null when it is not stored. */
    public String getConfigParamByNumber(String number) {
        List<DynamicObject> rows = Store.query(ENTITY, new QFilter[]{new QFilter("number", "=", number)}, "id");
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }

    /** Stores the value of the parameter, adding the parameter when it is new. */
    public void setConfigParam(String number, String value) {
        List<DynamicObject> rows = Store.query(ENTITY, new QFilter[]{new QFilter("number", "=", number)}, "id");
        DynamicObject row = rows.isEmpty() ? new DynamicObject(Meta.type(ENTITY)) : rows.get(0);
        row.set("number", number);
        row.set("value", value);
        Store.save(row);
    }
}
