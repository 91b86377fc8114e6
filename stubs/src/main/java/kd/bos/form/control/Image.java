/* Stand-in for the platform: an image; the user may click it. */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.control.events.ISuportClick;

public class Image extends Control implements ISuportClick {

    public void setUrl(String url) {
        show("url", url);
    }

    /** Extra properties for the client, such as the image shown on hover. */
    public void setCustomProperties(Map<String, Object> properties) {
        show("customProperties", properties);
    }
}
