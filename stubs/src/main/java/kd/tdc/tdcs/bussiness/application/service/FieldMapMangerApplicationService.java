// Stand-in for the platform's FieldMapMangerApplicationService: field maps are rows of tdcs_fieldmap
// (srcentity, tgtentity, entry fieldentry {srcfield, tgtfield}) in the store.
package kd.tdc.tdcs.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Meta;
import standin.Store;

public class FieldMapMangerApplicationService {

    public static FieldMapMangerApplicationService getInstance() {
        return new FieldMapMangerApplicationService();
    }

    /** The field pairs of the map, when it maps the source entity to the target entity; else none. */
    public DynamicObjectCollection getFieldCollectionByFieldMap(String srcEntity, String tgtEntity, long mapId) {
        DynamicObject map = Store.load("tdcs_fieldmap", mapId);
        if (map == null || !srcEntity.equals(map.getString("srcentity")) || !tgtEntity.equals(map.getString("tgtentity"))) {
            return new DynamicObjectCollection(Meta.type("tdcs_fieldmap").getProperty("fieldentry").getEntryType());
        }
        return map.getDynamicObjectCollection("fieldentry");
    }

    /** Copies each source field of the map into its target field. */
    public void copyByFieldMap(DynamicObject source, DynamicObject target, DynamicObjectCollection fieldMap) {
        for (DynamicObject pair : fieldMap) {
            target.set(pair.getString("tgtfield"), source.get(pair.getString("srcfield")));
        }
    }
}
