// Stand-in for the platform's MetadataDao: reads designer metadata; a form's id is its number here.
package kd.bos.metadata.dao;

import kd.bos.metadata.form.FormMetadata;
import standin.Meta;

public final class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of a form by its number; it fails when the form has no metadata. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.of(number).id;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new FormMetadata(Meta.of(id));
    }
}
