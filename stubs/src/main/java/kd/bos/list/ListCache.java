/* Stand-in for the platform: keeps a bill list's state (its selected rows) in its page's cache between requests. */
package kd.bos.list;

import com.alibaba.fastjson.JSON;

public class ListCache {

    private final BillList list;

    ListCache(BillList list) {
        this.list = list;
    }

    /** The page cache key that holds the list's selected primary keys. */
    public String cacheKey() {
        return list.getKey() + "_selectedrows";
    }

    /** Writes the list's selected primary keys (a JSON array) to the page cache. */
    public void savePageCache() {
        if (list.getView() != null) {
            list.getView().getPageCache().put(cacheKey(), JSON.toJSONString(list.getSelectedRows().getPrimaryKeyValues()));
        }
    }
}
