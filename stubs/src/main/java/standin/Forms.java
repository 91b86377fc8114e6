/* Stand-in for the platform: the form engine. It opens forms from their metadata, firing the plug-ins' events in the platform's order, and runs operations. */
package standin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Forms {

    /** Where control classes named by simple name in the metadata are looked for. */
    private static final List<String> CONTROL_PACKAGES = Arrays.asList("kd.bos.form.control", "kd.bos.form.container",
            "kd.bos.form.field", "kd.bos.ext.form.control", "kd.bos.form.cardentry", "kd.bos.list", "kd.bos.form.chart",
            "kd.ai.ids.plugin.control");

    private Forms() {
    }

    /** A new control of a class given by its simple name; "BillList:ENTITY" is a bill list of that entity's rows. */
    public static Control newControl(String simpleName) {
        int colon = simpleName.indexOf(':');
        if (colon > 0) {
            Control c = newControl(simpleName.substring(0, colon));
            if (c instanceof BillList) {
                ((BillList) c).setBillFormId(simpleName.substring(colon + 1));
            }
            return c;
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + "." + simpleName).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no control class " + simpleName);
    }

    /** A runtime control, with its children, from a control's metadata map {id, type, items}. */
    @SuppressWarnings("unchecked")
    public static Control fromMeta(java.util.Map<String, Object> meta) {
        Control c = newControl((String) meta.getOrDefault("type", "Control"));
        c.setKey((String) meta.get("id"));
        Object items = meta.get("items");
        if (c instanceof kd.bos.form.container.Container && items instanceof List) {
            for (Object item : (List<Object>) items) {
                ((kd.bos.form.container.Container) c).getItems().add(fromMeta((java.util.Map<String, Object>) item));
            }
        }
        return c;
    }

    /** A new instance of a plug-in class. */
    public static Object newPlugin(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /** Opens a form as the platform does; returns its view, or null when it did not open. */
    public static FormView show(FormShowParameter fsp) {
        Meta.Form meta = Meta.form(metaId(fsp));
        if (meta == null) {
            Screen.log(null, "no such form: " + metaId(fsp));
            return null;
        }
        FormView view = build(fsp, meta);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(fsp);
        view.getPluginProxy().fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Screen.log(null, "form " + meta.id + " did not open" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return null;
        }
        if (!meta.id.equals(metaId(fsp))) {
            return show(fsp);
        }
        return open(view, fsp, meta);
    }

    /**
     * For tests and tries of a job behind a gate only (no command of the host uses it): builds a
     * form's view and fires the events that follow preOpenForm, without firing preOpenForm.
     */
    public static FormView openBehindGate(FormShowParameter fsp) {
        Meta.Form meta = Meta.form(metaId(fsp));
        if (meta == null) {
            throw new IllegalArgumentException("no such form: " + metaId(fsp));
        }
        return open(build(fsp, meta), fsp, meta);
    }

    /** Creates the view and its plug-ins and fires setView, initialize and registerListener. */
    private static FormView build(FormShowParameter fsp, Meta.Form meta) {
        if (fsp.getPageId() == null) {
            fsp.setPageId(UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        }
        if (fsp.getRootPageId() == null) {
            fsp.setRootPageId(Session.ROOT_PAGE_ID);
        }
        FormView view = Views.create(fsp, meta);
        for (String cls : Views.pluginClasses(view)) {
            IFormPlugin plugin = (IFormPlugin) newPlugin(cls);
            plugin.setView(view);
            view.getPluginProxy().registerPlugIn(plugin);
        }
        view.getPluginProxy().fire(IFormPlugin::initialize);
        view.getPluginProxy().fire(p -> p.registerListener(new EventObject(view)));
        return view;
    }

    /**
     * The events after preOpenForm: custom control metadata, the entity type, the data; a form
     * shown in a container replaces the one it held; then the forms the metadata embeds
     * ("embeds": container key to form id) open in their containers, and the form keeps the focus.
     */
    private static FormView open(FormView view, FormShowParameter fsp, Meta.Form meta) {
        LoadCustomControlMetasArgs custom = new LoadCustomControlMetasArgs(fsp);
        view.getPluginProxy().fire(p -> p.loadCustomControlMetas(custom));
        view.loadCustomControlMetas(custom.getItems());
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, view.getDataModel().getDataEntityType());
        view.getPluginProxy().fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            view.getDataModel().setEntityType(typeArgs.getNewEntityType());
        }
        if (fsp.getOpenStyle().getShowType() == ShowType.InContainer) {
            for (FormView held : Session.views()) {
                FormShowParameter p = held.getFormShowParameter();
                if (p.getOpenStyle().getShowType() == ShowType.InContainer && fsp.getParentPageId() != null
                        && fsp.getParentPageId().equals(p.getParentPageId())
                        && String.valueOf(fsp.getOpenStyle().getTargetKey()).equals(String.valueOf(p.getOpenStyle().getTargetKey()))) {
                    held.close();
                }
            }
        }
        Session.opened(view);
        Screen.log(null, "opened " + meta.id + " (" + (fsp.getCaption() != null ? fsp.getCaption() : meta.name) + ") as "
                + fsp.getOpenStyle().getShowType());
        createData(view);
        if (!meta.embeds.isEmpty()) {
            for (java.util.Map.Entry<String, String> embed : meta.embeds.entrySet()) {
                FormShowParameter card = new FormShowParameter();
                card.setFormId(embed.getValue());
                card.setParentPageId(view.getPageId());
                card.setRootPageId(fsp.getRootPageId());
                card.getOpenStyle().setShowType(ShowType.InContainer);
                card.getOpenStyle().setTargetKey(embed.getKey());
                show(card);
            }
            Session.activate(view);
        }
        return view;
    }

    /** The metadata a form opens with: a list's is its listed entity's (a list form "bos_list" lists its bill form id). */
    private static String metaId(FormShowParameter fsp) {
        return fsp instanceof ListShowParameter ? ((ListShowParameter) fsp).getListedEntity() : fsp.getFormId();
    }

    /** Fires the data events of a view that has passed preOpenForm: load or create, then bind (bill lists read their rows between beforeBindData and afterBindData). */
    public static void createData(FormView view) {
        Object pk = Views.pkId(view);
        DynamicObject stored = pk == null ? null : Store.find(view.getEntityId(), pk);
        if (stored != null) {
            view.getDataModel().setDataEntity(Store.copy(stored));
            view.getPluginProxy().fire(p -> p.afterLoadData(new EventObject(view)));
        } else {
            // values set while the new data is created fire no propertyChanged
            view.getDataModel().beginInit();
            BizDataEventArgs e = new BizDataEventArgs(view);
            view.getPluginProxy().fire(p -> p.createNewData(e));
            if (e.getDataEntity() != null) {
                view.getDataModel().setDataEntity(e.getDataEntity());
            } else {
                view.getDataModel().createNewData();
            }
            view.getPluginProxy().fire(p -> p.afterCreateNewData(new EventObject(view)));
            view.getDataModel().endInit();
        }
        view.getPluginProxy().fire(p -> p.beforeBindData(new EventObject(view)));
        if (view instanceof ListView) {
            ((ListView) view).bindList();
        } else {
            for (Control c : new java.util.ArrayList<>(view.getControls().values())) {
                if (c instanceof BillList) {
                    ((BillList) c).bindIfUnbound();
                }
            }
        }
        view.getPluginProxy().fire(p -> p.afterBindData(new EventObject(view)));
        for (Control c : new java.util.ArrayList<>(view.getControls().values())) {
            if (c instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) c).bindData();
            }
        }
    }

    /** Runs an operation of a view: beforeDoOperation, the work, afterDoOperation. */
    public static OperationResult operate(FormView view, String key) {
        String type = view.getMeta().operations.get(key);
        if (type == null) {
            type = Arrays.asList("new", "save", "submit", "unsubmit", "audit", "unaudit", "delete", "refresh", "close").contains(key) ? key : "donothing";
        }
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.addAll(Views.selectedRows(view));
        DefaultEntityOperate op = newOperate(type);
        op.setOperateKey(key);
        op.setListSelectedData(selected);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        view.getPluginProxy().fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        Screen.log(view.getPageId(), "operation " + key);
        Operations.run(view, type, key, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        view.getPluginProxy().fire(p -> p.afterDoOperation(after));
        return result;
    }

    private static DefaultEntityOperate newOperate(String type) {
        switch (type) {
            case "save":
                return new Save();
            case "submit":
                return new Submit();
            case "unsubmit":
                return new UnSubmit();
            case "audit":
                return new Audit();
            case "unaudit":
                return new UnAudit();
            case "delete":
                return new Delete();
            case "donothing":
                return new Donothing();
            default:
                return new DefaultEntityOperate();
        }
    }
}
