/* Stand-in for the remote IDS server: the client-proxy helper that the developers' diagnostic form calls. */
package standin.ids;

import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

public final class DiagnosticRoutes {

    private DiagnosticRoutes() {
    }

    public static void register() {
        IdsServer.route("/ids/clientproxy/helper/app/info", b -> {
            JSONObject app = IdsServer.one("apps", "appId", b.getString("appId"));
            if (app == null) {
                throw new IdsServer.Refusal("应用不存在");
            }
            return app;
        });
    }
}
