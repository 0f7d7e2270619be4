// Stand-in for the platform's IDataEntityProperty: a field of an entity type as the callers see it.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
