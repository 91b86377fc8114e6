/* Stand-in for the platform: a database's settings in a data centre, read from the store's "dc_dbconfig" records. */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** A record {account, routekey, dbtype, url, user, readonly} gives one setting; no passwords are kept. */
public class DBConfig {

    private String routeKey;
    private String dbType;
    private String url;
    private String user;
    private boolean readOnly;

    /**
     * The settings of a route in a data centre (account); read-only copies only when
     * includeReadOnly. The tenant owns the account and narrows nothing further here.
     */
    public static List<DBConfig> loadFromDataCenter(String tenantId, String routeKey, String accountId, boolean includeReadOnly) {
        List<DBConfig> out = new ArrayList<>();
        for (DynamicObject rec : Store.query("dc_dbconfig", new QFilter("account", "=", accountId).and("routekey", "=", routeKey).toArray())) {
            DBConfig c = new DBConfig();
            c.routeKey = routeKey;
            c.dbType = rec.getString("dbtype");
            c.url = rec.getString("url");
            c.user = rec.getString("user");
            c.readOnly = rec.getBoolean("readonly");
            if (includeReadOnly || !c.readOnly) {
                out.add(c);
            }
        }
        return out;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getDbType() {
        return dbType;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
