/* Stand-in for the platform: organisations, read from the store's "bos_org" records. */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {

    /**
     * True when the org has the business function (e.g. "05" inventory): its "bos_org" record lists
     * the function codes, comma separated, in "orgfunctions".
     */
    public static boolean checkOrgFunction(Long orgId, String functionCode) {
        DynamicObject org = orgId == null ? null : Store.find("bos_org", orgId);
        String functions = org == null ? null : org.getString("orgfunctions");
        if (functions == null) {
            return false;
        }
        for (String f : functions.split(",")) {
            if (f.trim().equals(functionCode)) {
                return true;
            }
        }
        return false;
    }
}
