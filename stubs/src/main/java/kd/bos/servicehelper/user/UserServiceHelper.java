/* Stand-in for the platform: the users; the current one is the request context's. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    /** The id of the signed-in user (a "bos_user" record of the seed data). */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
