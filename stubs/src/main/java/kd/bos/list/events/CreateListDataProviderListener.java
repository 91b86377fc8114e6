/* Stand-in for the platform: hears a bill list create its data provider; it may supply its own. */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
