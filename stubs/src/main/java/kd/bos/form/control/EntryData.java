/* Stand-in for the platform: the rows an entry grid shows, with its paging figures. */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final DynamicObject[] dataEntitys;
    private final Map<String, Object> data;

    public EntryData(DynamicObject[] dataEntitys, Map<String, Object> data) {
        this.dataEntitys = dataEntitys;
        this.data = data;
    }

    /** The rows. */
    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    /** The grid's figures: rowcount, and with paging pageindex, pagerows and pagecount. */
    public Map<String, Object> getData() {
        return data;
    }
}
