// Stand-in for the platform's MetadataServiceHelper: entity types from metadata/<id>.json.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Meta;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) Meta.type(entity);
    }
}
