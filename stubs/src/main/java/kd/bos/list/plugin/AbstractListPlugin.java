/* Stand-in for the platform: the base of list plug-ins; its view is the list's, and it hears the list's own events. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    /** The filter container is built; set its columns' default values. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The list creates its columns; change them through the args. */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /** The list is about to read its rows; supply a data provider through the args. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** A hyperlink of a row was clicked; cancel it to keep the list from opening the row's bill. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
