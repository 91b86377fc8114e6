/* Stand-in for the platform: what a bill list knows of where it is shown (the listed entity, its entries, whether it picks values for a field). */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;

public class ListContext {

    /** The key of the panel that shows the picked rows on a picking (F7) list's form. */
    public static final String F7_SELECTED_LIST = "f7selectedlistap";

    private List<EntityType> entryEntityDtos = new ArrayList<>();
    private String billListEntityId;
    private boolean lookup;

    public List<EntityType> getEntryEntityDtos() {
        return entryEntityDtos;
    }

    public void setEntryEntityDtos(List<EntityType> entryEntityDtos) {
        this.entryEntityDtos = entryEntityDtos;
    }

    public String getBillListEntityId() {
        return billListEntityId;
    }

    public void setBillListEntityId(String billListEntityId) {
        this.billListEntityId = billListEntityId;
    }

    /** True when the list picks values for a field (an F7). */
    public boolean isLookup() {
        return lookup;
    }

    public void setLookup(boolean lookup) {
        this.lookup = lookup;
    }

    /** The key of the picked-rows panel on a picking list's form. */
    public String getF7SeletedControlId() {
        return F7_SELECTED_LIST;
    }
}
