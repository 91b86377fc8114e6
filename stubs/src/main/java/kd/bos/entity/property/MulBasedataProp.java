/* Stand-in for the platform: a field holding several base data objects. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class MulBasedataProp extends BasedataProp {

    public MulBasedataProp() {
        setPropertyType(MulBasedataDynamicObjectCollection.class);
    }
}
