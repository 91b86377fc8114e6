/* Stand-in for the platform: names the plug-in and action told when a child form closes. */
package kd.bos.form;

public class CloseCallBack {

    private Object plugin;
    private String actionId;
    private String controlKey;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    /** The control (instead of the plug-ins) told when the child closes. */
    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }
}
