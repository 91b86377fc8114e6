/* Stand-in for the platform: the object-relational access to entities, here counts over the stand-in store. */
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The number of rows a query of the selected fields gives (one per entry row for entry fields). */
    public int count(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, selectFields, filters).size();
    }
}
