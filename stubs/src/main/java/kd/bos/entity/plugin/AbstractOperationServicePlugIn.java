/* Stand-in for the platform: the base of an entity's operation plug-ins (metadata "opPlugins"); the stand-in's operations fire their events with the rows they work on. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    /** Fired when the operation begins to write its rows, before it writes them. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
