// Stand-in for the platform's PackageDataListener: hears each cell a grid or list formats.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent event);
}
