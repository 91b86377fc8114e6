/* Stand-in for the platform: the view of an open form. It records on the screen what the user would see and passes user actions to the plug-ins. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.FormDataModel;
import standin.Forms;
import standin.Meta;
import standin.Screen;
import standin.Session;

public class FormView implements IFormView {

    protected final FormShowParameter fsp;
    protected final Meta.Form meta;
    protected final FormViewPluginProxy proxy = new FormViewPluginProxy();
    protected FormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> gotControls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<Object[]> actions = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private String pendingConfirmParam;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter fsp, Meta.Form meta) {
        this.fsp = fsp;
        this.meta = meta;
        this.model = new FormDataModel(meta.entityType(), proxy);
        for (Map.Entry<String, String> c : meta.controls.entrySet()) {
            addControl(c.getKey(), Forms.newControl(c.getValue()));
        }
        addEdits(meta.fields);
        addGrids(meta.entries, "EntryGrid");
        for (LinkedHashMap<String, LinkedHashMap<String, String>> subs : meta.subEntries.values()) {
            addGrids(subs, "SubEntryGrid");
        }
    }

    /** Each entry gets a grid of this class unless the metadata names another, and its fields their edits. */
    private void addGrids(Map<String, LinkedHashMap<String, String>> entries, String gridClass) {
        for (Map.Entry<String, LinkedHashMap<String, String>> e : entries.entrySet()) {
            if (!controls.containsKey(e.getKey())) {
                addControl(e.getKey(), Forms.newControl(gridClass));
            }
            addEdits(e.getValue());
        }
    }

    /** Each field gets its edit control (by the type word of its spec) unless the metadata names another. */
    private void addEdits(Map<String, String> fields) {
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (!controls.containsKey(f.getKey())) {
                String type = f.getValue().split("[:|]")[0];
                addControl(f.getKey(), Forms.newControl("combo".equals(type) ? "ComboEdit" : "basedata".equals(type) ? "BasedataEdit"
                        : "mulbasedata".equals(type) ? "MulBasedataEdit" : "FieldEdit"));
            }
        }
    }

    /** Adds a control to this view. */
    public void addControl(String key, Control control) {
        if (control != null) {
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
    }

    /** Controls plug-ins added at run time (panels' insertControls, custom control metadata), by key. */
    private final Map<String, Control> runtimeControls = new HashMap<>();

    /** Keeps a control added at run time, with the controls inside it; getControl finds it when no plug-in supplies another. */
    public void addRuntimeControl(Control control) {
        control.setView(this);
        runtimeControls.put(control.getKey(), control);
        if (control instanceof kd.bos.form.container.Container) {
            for (Control item : ((kd.bos.form.container.Container) control).getItems()) {
                addRuntimeControl(item);
            }
        }
    }

    /** Forgets a control removed at run time; the next getControl asks the plug-ins again. */
    public void removeControl(String key) {
        controls.remove(key);
        runtimeControls.remove(key);
        gotControls.remove(key);
    }

    /** Builds the control metadata plug-ins gave in loadCustomControlMetas: {id, items} adds the items to the panel with that id. */
    @SuppressWarnings("unchecked")
    public void loadCustomControlMetas(List<Map<String, Object>> metas) {
        for (Map<String, Object> meta : metas) {
            Control panel = controls.get((String) meta.get("id"));
            Object items = meta.get("items");
            if (panel instanceof kd.bos.form.container.Container && items instanceof List) {
                ((kd.bos.form.container.Container) panel).addControls((List<Map<String, Object>>) items);
            } else if (panel == null) {
                addRuntimeControl(Forms.fromMeta(meta));
            }
        }
    }

    public FormViewPluginProxy getPluginProxy() {
        return proxy;
    }

    public Meta.Form getMeta() {
        return meta;
    }

    public FormDataModel getDataModel() {
        return model;
    }

    public String getPageId() {
        return fsp.getPageId();
    }

    public String getEntityId() {
        return meta.id;
    }

    public String getFormId() {
        return meta.id;
    }

    public FormShowParameter getFormShowParameter() {
        return fsp;
    }

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        if (!gotControls.containsKey(key)) {
            gotControls.put(key, Boolean.TRUE);
            Control c = controls.get(key);
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            proxy.fire(p -> p.onGetControl(args));
            if (args.getControl() != c) {
                addControl(key, args.getControl());
                if (c == null) {
                    builtControls.add(key);
                }
            }
        }
        return (T) (controls.containsKey(key) ? controls.get(key) : runtimeControls.get(key));
    }

    /** Keys of controls plug-ins built in onGetControl where the form had none: the platform builds them again in each request. */
    private final java.util.Set<String> builtControls = new java.util.HashSet<>();

    /** A new request from the client: controls plug-ins built for keys the form does not know are asked for again. */
    public void beginRequest() {
        for (String key : builtControls) {
            controls.remove(key);
            gotControls.remove(key);
        }
        builtControls.clear();
    }

    /** The controls of this view, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }

            public String getBigObject(String key) {
                return pageCache.get(key);
            }

            public void putBigObject(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return (T) proxy;
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                public void addAction(String action, Object params) {
                    actions.add(new Object[]{action, params});
                    log("action " + action + " " + Screen.text(params));
                }

                public void setFieldProperty(String key, String property, Object... value) {
                    log("field " + key + "." + property + " = " + Screen.text(value));
                }

                public void invokeControlMethod(String key, String method, Object[] args) {
                    actions.add(new Object[]{key + "." + method, args});
                    log("control " + key + "." + method + " " + Screen.text(args));
                }
            };
        }
        return null;
    }

    protected void log(String line) {
        Screen.log(getPageId(), line);
    }

    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
        log("visible " + java.util.Arrays.toString(keys) + " = " + show);
    }

    /** False when a control was hidden. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(row < 0 ? key : key + "#" + row, enable);
        }
        log("enable " + java.util.Arrays.toString(keys) + (row < 0 ? "" : " row " + row) + " = " + enable);
    }

    /** False when a control (or a row's cell: key#row) was disabled. */
    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public void showTipNotification(String msg) {
        log("tip: " + msg);
    }

    /**
     * This stub ignores the delay, whereas on the platform it sets how long the tip stays shown,
     * in milliseconds.
     */
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    public void showSuccessNotification(String msg) {
        log("success: " + msg);
    }

    /**
     * The delay is ignored here as well, whereas the platform uses it to set how long the notice
     * stays shown.
     */
    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    public void showErrorNotification(String msg) {
        log("error: " + msg);
    }

    public void showMessage(String msg) {
        log("message: " + msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null, null);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null, null);
    }

    /**
     * This stub ignores btnNameMaps, whereas the platform shows those captions on the message
     * box's buttons.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customParam) {
        pendingConfirm = listener;
        pendingConfirmParam = customParam;
        Session.awaitAnswer(this);
        log("confirm: " + msg + (detail == null ? "" : " (" + detail + ")") + " [" + options + "]");
    }

    /** The user answers the open message box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        if (l == null || l.getCallBackId() == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result, pendingConfirmParam);
        proxy.fire(p -> {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        });
    }

    public void showLoading(LocaleString text) {
        log("loading: " + (text == null ? "" : text));
    }

    public void showLoading(LocaleString text, int delay) {
        showLoading(text);
    }

    public void showLoading(LocaleString text, int delay, boolean mask) {
        showLoading(text);
    }

    public void hideLoading() {
        log("loading hidden");
    }

    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        Forms.show(parameter);
    }

    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        proxy.fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        proxy.fire(IFormPlugin::destory);
        proxy.fire(p -> p.pageRelease(new EventObject(this)));
        log("closed" + (returnData == null ? "" : ", returns " + Screen.text(returnData)));
        Session.closed(this, returnData);
    }

    public boolean isClosed() {
        return closed;
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public OperationResult invokeOperation(String operationKey) {
        return Forms.operate(this, operationKey);
    }

    /**
     * These overloads only log in this stub, whereas the platform sends the model's current values
     * to the client so the controls show them.
     */
    public void updateView() {
        log("updated");
    }

    public void updateView(String key) {
        log("updated " + key);
    }

    public void updateView(String key, int row) {
        log("updated " + key + " row " + row);
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        log("metadata " + key + " = " + Screen.text(metadata));
        Control c = controls.containsKey(key) ? controls.get(key) : runtimeControls.get(key);
        if (c != null) {
            c.getState().putAll(metadata);
        }
    }

    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            if (c != null && c.getKey() != null && !controls.containsKey(c.getKey())) {
                addControl(c.getKey(), c);
            }
        }
    }

    public void addCustomControls(String... keys) {
        for (String key : keys) {
            if (!controls.containsKey(key)) {
                addControl(key, Forms.newControl("CustomControl"));
            }
        }
    }

    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
        log("client callback " + name + (milliseconds > 0 ? " in " + milliseconds + " ms" : ""));
    }

    /** The client callbacks asked for and not yet run; running takes them. */
    public List<String> takeClientCallBacks() {
        List<String> out = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        return out;
    }

    /** The client calls back. */
    public void clientCallBack(String name) {
        ClientCallBackEvent e = new ClientCallBackEvent(this, name);
        proxy.fire(p -> p.clientCallBack(e));
    }

    /**
     * This stub only logs, whereas the platform sends the other view's queued client actions in
     * this response.
     */
    public void sendFormAction(IFormView view) {
        log("actions sent for " + view.getEntityId());
    }

    public Object getActionResult() {
        return new ArrayList<>(actions);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Session.view(pageId);
    }

    public IFormView getView(String pageId) {
        return Session.view(pageId);
    }

    public IFormView getMainView() {
        return Session.view(fsp.getRootPageId());
    }

    public IFormView getParentView() {
        return Session.view(fsp.getParentPageId());
    }

    public void setFormTitle(LocaleString title) {
        log("title = " + title);
    }

    /**
     * This stub only logs the URL, whereas the platform has the client download the file at that
     * address.
     */
    public void download(String url) {
        log("download " + url);
    }

    public void activate() {
        Session.activate(this);
        log("activated");
    }
}
