/* Stand-in for the platform: data centres, read from the store's "dc_account" records (number = account id). */
package kd.bos.dc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;

public class AccountUtils {

    public static Account getAccountById(String accountId) {
        java.util.List<DynamicObject> rows = standin.Store.query("dc_account", new QFilter("number", "=", accountId).toArray());
        return new Account(accountId, rows.isEmpty() ? null : rows.get(0).getString("name"));
    }
}
