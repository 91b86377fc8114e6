/* Stand-in for the remote IDS server: the client-proxy helper that the developers' diagnostic form calls. */
package standin.ids;

import standin.IdsServer;

public final class DiagnosticRoutes {

    private DiagnosticRoutes() {
    }

    public static void register() {
        IdsServer.route("/ids/clientproxy/helper/app/info", b -> TenantRoutes.requireApp(b.getString("appId")));
    }
}
