/* Stand-in for the platform: the designer metadata of a flex panel. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    public void setLazyLoad(boolean lazyLoad) {
        props.put("lazyLoad", lazyLoad);
    }

    public void setAlignItems(String alignItems) {
        props.put("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        props.put("justifyContent", justifyContent);
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    @Override
    protected String runtimeType() {
        return "Container";
    }
}
