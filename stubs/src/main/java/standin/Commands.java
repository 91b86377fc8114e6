/* Stand-in for the platform: the host's commands that act on particular kinds of control or start lists, bills and jobs. */
package standin;

import java.util.List;
import java.util.Map;

final class Commands {

    private Commands() {
    }

    /** Runs a command the host does not know itself; false when no one knows it. */
    static boolean run(List<String> w, Map<String, Object> params) {
        return ListCommands.run(w, params) || ControlCommands.run(w, params) || DataCommands.run(w, params);
    }
}
