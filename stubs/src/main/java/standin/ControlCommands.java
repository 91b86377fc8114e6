/* Stand-in for the platform: host commands (see Host) owned by this part of the stand-in. */
package standin;

import java.util.List;
import java.util.Map;

final class ControlCommands {

    private ControlCommands() {
    }

    /** Runs a command; false when it is not one of these. */
    static boolean run(List<String> w, Map<String, Object> params) {
        return false;
    }
}
