/* Stand-in for the platform: the designer metadata of a base data field. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    public void setBaseEntityId(String baseEntityId) {
        props.put("baseEntityId", baseEntityId);
    }

    /** The organisation field whose value filters the records offered. */
    public void setOrgFieldId(String orgFieldId) {
        props.put("orgFieldId", orgFieldId);
    }

    public void setViewDetail(boolean viewDetail) {
        props.put("viewDetail", viewDetail);
    }

    @Override
    public String editType() {
        return "BasedataEdit";
    }
}
