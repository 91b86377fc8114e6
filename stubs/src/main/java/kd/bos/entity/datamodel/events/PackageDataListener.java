/* Stand-in for the platform: hears a list pack each cell. */
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
