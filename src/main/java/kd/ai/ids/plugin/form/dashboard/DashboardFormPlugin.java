/*
 * Drives an embedded dashboard form from the filter definitions of the dashboard held as JSON in
 * the session cache, copied into the page cache under "filters". For combo-type filters it builds
 * fields, entity properties and runtime controls on the fly, and it sets the required flag and org
 * view on the preset base-data controls. Before binding it mounts those controls, hides the preset
 * ones, fills combo options and loads the dashboard. Refresh and reset repeat the load: filter
 * values go into a dashboard query, the service reply's embed data goes to a custom control, and
 * an auto-login payload is sent once per session first.
 */
package kd.ai.ids.plugin.form.dashboard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.ids.core.cache.SessionCache;
import kd.ai.ids.core.entity.model.Dashboard;
import kd.ai.ids.core.entity.model.DashboardFilter;
import kd.ai.ids.core.entity.model.DashboardFilterOption;
import kd.ai.ids.core.enumtype.ControlTypeEnum;
import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.query.clientproxy.GetDashboardFilterQuery;
import kd.ai.ids.core.query.clientproxy.GetDashboardQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.CustomBaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Keeps state in two caches: the page cache holds the filter list and tenant DTO, and the session
 * cache holds the current dashboard JSON and the auto-login flag. The dynamic combo controls must
 * be declared the same way in metadata, entity type, onGetControl and before bind, since all four
 * use the filter controlId as key.
 */
public class DashboardFormPlugin extends BaseFormPlugin {

    //region ======自定义控件标识属性======

    /**
     * 嵌入式仪表盘自定义控件标识
     */
    private final static String KEY_CUSTOM_CONTROL = "embeddashboard";

    /**
     * 自动登录Superset自定义控件标识
     */
    private final static String KEY_AUTO_LOGIN_SUPERSET = "autologinsuperset";

    //endregion

    //region ======按钮标识属性======

    /**
     * 刷新按钮标识
     */
    private final static String KEY_BTN_REFRESH = "btnrefresh";

    /**
     * 重置按钮标识
     */
    private final static String KEY_BTN_RESET = "btnreset";

    //endregion

    private final static String KEY_CURRENT_DASHBOARD = "current_dashboard";

    /**
     * 预设基础资料表单控件标识
     */
    private final static String[] PRESET_BASEDATA_CONTROL_ID_ARR = new String[] {
            // mulbd_开头
            "mulbd_forgid", "mulbd_fwarehouseid", "mulbd_fcustid", "mulbd_fmaterialid",
            "mulbd_fsupplier", "mulbd_fbrand1level", "mulbd_fbrand2level", "mulbd_fbrand3level",
            // bd_开头
            "bd_forgid", "bd_fwarehouseid", "bd_fcustid", "bd_fmaterialid", "bd_fsupplier",
            "bd_fbrand1level", "bd_fbrand2level", "bd_fbrand3level" };

    /**
     * 组织多选标识属性
     */
    private final static String KEY_MULBD_FORGID = "mulbd_forgid";


    /**
     * 组织标识属性
     */
    private final static String KEY_BD_FORGID = "bd_forgid";

    /**
     * 过滤器缓存标识
     */
    private final static String KEY_FILTERS = "filters";

    /**
     * Layout panel that holds the filter controls; loadDashboard hides it when the dashboard
     * defines no filters.
     */
    private final static String KEY_FLEX_FILTERS = "flexfilters";

    /**
     * Container whose items receive the dynamic combo fields, both in client metadata and in the
     * runtime control tree.
     */
    private final static String KEY_FILTERS_CONTAINER = "filterscontainer";

    /**
     * Key of the temporary panel built by createDynamicPanel; only the panel's items are used,
     * never the panel itself.
     */
    private final static String KEY_HEADAP = "headAp";

    /**
     * Combo filter control ids must start with this prefix, or onGetControl never builds a control
     * for them.
     */
    private final static String KEY_COMBO_PREFIX = "combo_";

    /**
     * Session cache key set to "true" after the auto-login payload has been pushed once.
     */
    private final static String KEY_HAS_AUTO_LOGIN_SUPERSET = "hasAutoLoginSuperset";

    /**
     * An unset key yields false; Boolean.parseBoolean also returns false for any text other than a
     * case-insensitive "true".
     */
    private boolean hasAutoLoginSuperset() {
        String s = SessionCache.get().get(KEY_HAS_AUTO_LOGIN_SUPERSET);
        return StringUtils.isEmpty(s) ? false : Boolean.parseBoolean(s);
    }


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The base metadata is loaded first and the dynamic combo container is appended after it.
        super.loadCustomControlMetas(e);

        // 创建动态嵌入的控件面板
        FlexPanelAp headAp = createDynamicPanel();

        // 追加控件数据
        Map<String, Object> mapHead = new HashMap<>();
        // The entry's id must match the container key so the client merges these items into that
        // container.
        mapHead.put("id", KEY_FILTERS_CONTAINER);
        // Only the items list of the generated panel is sent, so the combo fields appear directly
        // inside the existing container.
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);

    }

    /**
     * Runs while the entity type is built: it first configures the preset base-data controls, then
     * registers the combo properties on a copied entity type.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Only single and multi base-data filters are handled here; combo filters get their
        // required flag through the field, the property and onGetControl.
        List<DashboardFilter> basedataEditFilterList = this.getDashboardFilters().stream().filter(
                x -> x.getControlType().equalsIgnoreCase(ControlTypeEnum.MUL_BASEDATA_EDIT.getKey())
                        || x.getControlType().equalsIgnoreCase(ControlTypeEnum.BASEDATA_EDIT.getKey()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(basedataEditFilterList)) {
            for (DashboardFilter dashboardFilter : basedataEditFilterList) {
                String controlId = dashboardFilter.getControlId();
                String controlType = dashboardFilter.getControlType();
                String orgFuncId = dashboardFilter.getOrgFuncId();
                Boolean mustInput = dashboardFilter.getMustInput();
                // The casts rely on the control ids: multi filters are MulBasedataEdit, the single
                // org id is an OrgEdit, and every other single filter is a plain BasedataEdit.
                if (StringUtils.equalsIgnoreCase(controlType,
                        ControlTypeEnum.MUL_BASEDATA_EDIT.getKey())) {
                    MulBasedataEdit mulBasedataEdit = (MulBasedataEdit) this.getControl(controlId);
                    mulBasedataEdit.setMustInput(mustInput);
                } else if (StringUtils.equalsIgnoreCase(controlType,
                        ControlTypeEnum.BASEDATA_EDIT.getKey())) {
                    if (StringUtils.equalsIgnoreCase(KEY_BD_FORGID, controlId)) {
                        OrgEdit orgEdit = (OrgEdit) this.getControl(controlId);
                        orgEdit.setMustInput(mustInput);
                    } else {
                        BasedataEdit basedataEdit =
                                (BasedataEdit) this.getControl(controlId);
                        basedataEdit.setMustInput(mustInput);
                    }
                }

                // 设置组织控件的组织视图
                if (StringUtils.isNotEmpty(orgFuncId)) {
                    if (StringUtils.equalsIgnoreCase(KEY_MULBD_FORGID, controlId)) {
                        MulBasedataEdit forgidMulbdEdit = (MulBasedataEdit) this.getControl(controlId);
                        forgidMulbdEdit.setOrgFuncId(orgFuncId);
                    } else if (StringUtils.equalsIgnoreCase(KEY_BD_FORGID, controlId)) {
                        OrgEdit orgEdit = (OrgEdit) this.getControl(controlId);
                        orgEdit.setOrgFunc(orgFuncId);
                    }
                }
            }
        }

        // 原有实体类型，从上下文中取出
        MainEntityType oldMainType = e.getOriginalEntityType();

        MainEntityType newMainType = null;
        try {
            // Properties are added to the clone and never to the original type, which goes back to
            // the platform only through setNewEntityType.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone stops the form with a KDException that carries the clone error
            // message.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()),
                    new Object[0]);
        }

        // 注册动态下拉属性
        registDynamicProps(newMainType);

        // 交回实体类型
        e.setNewEntityType(newMainType);

    }

    /**
     * Builds an empty data package from the model's entity type so that it holds the combo
     * properties registered in getEntityType.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // new一个动态实体数据包
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        // 交回创建好的数据包
        e.setDataEntity(dataEntity);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Called for controls the view cannot find in its design metadata, such as the runtime
        // combo fields.
        String key = e.getKey();
        if (StringUtils.startsWithIgnoreCase(key, KEY_COMBO_PREFIX)) {
            // Matching is case-insensitive on controlId, and only the first match is used; a key
            // with no match leaves the event untouched.
            List<DashboardFilter> comboEditFilterList = this.getDashboardFilters().stream()
                    .filter(x -> x.getControlId().equalsIgnoreCase(key)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(comboEditFilterList)) {
                DashboardFilter dashboardFilter = comboEditFilterList.get(0);
                String controlId = dashboardFilter.getControlId();
                Boolean mustInput = dashboardFilter.getMustInput();
                // The combo control is created by hand, bound to this view and given the filter's
                // required flag so that it can be looked up and filled later.
                ComboEdit comboEdit = new ComboEdit();
                comboEdit.setKey(controlId);
                comboEdit.setView(this.getView());
                comboEdit.setMustInput(mustInput);
                e.setControl(comboEdit);
            }
        }
    }


    /**
     * 创建动态控件面板
     */
    private FlexPanelAp createDynamicPanel() {
        // The panel is rebuilt from the cached filters at each call, so metadata load and
        // beforeBindData yield the same field set.
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(KEY_HEADAP);

        // One field per combo filter, in filter list order; with no combo filters the panel comes
        // back empty.
        List<DashboardFilter> comboEditFilterList = this.getDashboardFilters().stream()
                .filter(x -> x.getControlType().equalsIgnoreCase(ControlTypeEnum.COMBO_EDIT.getKey()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(comboEditFilterList)) {
            for (DashboardFilter dashboardFilter : comboEditFilterList) {
                String controlId = dashboardFilter.getControlId();
                Boolean mustInput = dashboardFilter.getMustInput();
                // 创建FieldAp
                FieldAp comboFieldAp = new FieldAp();
                // Id, key and field key all equal the controlId, which is also the property name
                // set in registDynamicProps, so field and data property line up.
                comboFieldAp.setId(controlId);
                comboFieldAp.setKey(controlId);
                comboFieldAp.setName(new LocaleString(dashboardFilter.getName()));
                comboFieldAp.setBackColor("#ffffff");
                // Change events are raised when the value changes, so the server sees edits to the
                // dynamic combos.
                comboFieldAp.setFireUpdEvt(true);
                // 创建Field
                ComboField comboField = new ComboField();
                comboField.setId(controlId);
                comboField.setKey(controlId);
                comboField.setMustInput(mustInput);
                comboFieldAp.setField(comboField);
                headPanelAp.getItems().add(comboFieldAp);
            }
        }

        return headPanelAp;
    }

    /**
     * 注册额外的属性
     */
    private void registDynamicProps(MainEntityType newMainType) {
        // 定义下拉属性
        List<DashboardFilter> comboEditFilterList = this.getDashboardFilters().stream()
                .filter(x -> x.getControlType().equalsIgnoreCase(ControlTypeEnum.COMBO_EDIT.getKey()))
                .collect(Collectors.toList());
        // Each combo property is named after the filter controlId, so
        // getModel().getValue(controlId) in loadDashboard reads the selected option.
        if (CollectionUtils.isNotEmpty(comboEditFilterList)) {
            for (DashboardFilter dashboardFilter : comboEditFilterList) {
                // comboProp是动态构建的，这样注册的属性是不会创建数据库字段的，即：dbIgnore = true
                Boolean mustInput = dashboardFilter.getMustInput();
                ComboProp comboProp = new ComboProp();
                comboProp.setName(dashboardFilter.getControlId());
                comboProp.setDisplayName(new LocaleString(dashboardFilter.getName()));
                // Because dbIgnore is true the value lives only in the form's data package, and
                // the empty alias maps it to no column.
                comboProp.setDbIgnore(true);
                comboProp.setAlias("");
                comboProp.setMustInput(mustInput);
                // 注册到实体属性中
                newMainType.registerSimpleProperty(comboProp);
            }
        }
    }

    /**
     * @return 租户DTO
     */
    public TenantDTO getTenantDTO() {
        // 页面缓存
        String s = this.getCache().get("tenantDTO");
        // The tenant DTO is cached as JSON in the page cache, so the tenant service is called at
        // most once per page while it returns non-null.
        if (StringUtils.isEmpty(s)) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO =
                    Services.get(ITenantService.class).getTenantDTO(rc.getOrgId(), rc.getTenantId(),
                            rc.getAccountId());
            // A null result is not cached, so the next call asks the service again.
            if (tenantDTO != null) {
                this.getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            // A cached hit is rebuilt from JSON, giving the caller a new object each time.
            return JSON.parseObject(s, TenantDTO.class);
        }
    }

    /**
     * The first call on a page copies ffilters from the session dashboard into the page cache, and
     * later calls read the page cache only.
     */
    private List<DashboardFilter> getDashboardFilters() {
        List<DashboardFilter> filterList = null;
        String filters = this.getCache().get(KEY_FILTERS);
        // The session dashboard is consulted only while the page cache has no filters; after a
        // successful load, loadDashboard overwrites the cache with the server's filter list.
        if (StringUtils.isEmpty(filters)) {
            String currentDashboardStr = SessionCache.get().get(KEY_CURRENT_DASHBOARD);
            Dashboard dashboard = JSONObject.parseObject(currentDashboardStr, Dashboard.class);
            this.getCache().put(KEY_FILTERS, dashboard.getFfilters());
        }
        // The list is deserialised again at each call, so changes made to a returned list never
        // reach the cache.
        filterList = this.getCache().getAsList(KEY_FILTERS, DashboardFilter.class);

        return filterList;
    }

    //region ======事件监听======

    /**
     * 事件监听
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the refresh and reset buttons get click listeners; other clicks reach click() only
        // through the superclass.
        addClickListeners(new String[]{KEY_BTN_REFRESH, KEY_BTN_RESET});

    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Dispatches on the clicked control's key; keys other than the two buttons do nothing
        // here.
        Control ctl = (Control) evt.getSource();
        String evtKey = ctl.getKey();
        switch (evtKey) {
            // region 刷新
            case KEY_BTN_REFRESH:
                // Refresh keeps the values the user entered: isInit false skips applying the
                // filter defaults.
                this.loadDashboard(false);
                break;
            // endregion
            // region 重置
            case KEY_BTN_RESET:
                // Reset first empties every filter and then loads with isInit true, so the
                // defaults are applied again in the emptied controls.
                this.clearFilters();
                this.loadDashboard(true);
                break;
            // endregion
        }
    }

    /**
     * Clears the model value of every filter control, combos included, without checking the
     * control type.
     */
    private void clearFilters() {
        List<DashboardFilter> filters = this.getDashboardFilters();
        if (CollectionUtils.isNotEmpty(filters)) {
            for (DashboardFilter filter : filters) {
                String controlId = filter.getControlId();
                // After a reset, base-data filters that have no defaults stay empty and are left
                // out of the next dashboard query.
                this.getModel().setValue(controlId, null);
            }
        }
    }

    //endregion

    //region ======生命周期函数======

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only delegates to the superclass; the defaults are applied later, in loadDashboard.
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Order matters: the controls must be mounted and indexed before
        // initComboEditFilterOptions and loadDashboard look them up by key.
        super.beforeBindData(e);

        // The same combo fields sent in metadata are built again as runtime controls and added
        // into the existing container.
        FlexPanelAp dynamicPanel = createDynamicPanel();
        Container myFldPanel = this.getControl(KEY_FILTERS_CONTAINER);
        myFldPanel.getItems()
                .addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        // Indexing the new items lets getControl(controlId) find the combos, which
        // initComboEditFilterOptions then casts to ComboEdit.
        this.getView().createControlIndex(myFldPanel.getItems());


        // All preset base-data controls start hidden; loadDashboard shows again only those named
        // by a filter, and only after a successful fetch.
        this.getView().setVisible(Boolean.FALSE, PRESET_BASEDATA_CONTROL_ID_ARR);

        // 下拉初始化
        this.initComboEditFilterOptions();

        // 加载仪表盘
        this.loadDashboard(true);
    }

    /**
     * 下拉初始化
     */
    private void initComboEditFilterOptions() {
        // Fills each combo with its filter's options; a combo that cannot be found, or has no
        // options, keeps its current items.
        List<DashboardFilter> comboEditFilterList = this.getDashboardFilters().stream()
                .filter(x -> x.getControlType().equalsIgnoreCase(ControlTypeEnum.COMBO_EDIT.getKey()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(comboEditFilterList)) {
            for (DashboardFilter dashboardFilter : comboEditFilterList) {
                String controlId = dashboardFilter.getControlId();
                ComboEdit comboEdit = (ComboEdit) this.getControl(controlId);
                if (comboEdit != null) {
                    List<DashboardFilterOption> optionList = dashboardFilter.getOptions();
                    if (CollectionUtils.isNotEmpty(optionList)) {
                        List<ComboItem> comboItemList = new ArrayList<>(optionList.size());
                        for (DashboardFilterOption option : optionList) {
                            // Each option's name becomes the item text and its value is cast to
                            // String, so option values must be strings.
                            LocaleString comboItemText = new LocaleString(option.getName());
                            ComboItem comboItem =
                                    new ComboItem(comboItemText, (String) option.getValue());
                            comboItemList.add(comboItem);
                        }
                        comboEdit.setComboItems(comboItemList);
                    }
                }
            }
        }

    }

    //endregion

    //region ======私有方法======

    /**
     * 获取当前仪表盘实体
     */
    private Dashboard getCurrentDashboard() {
        // Reads the session copy directly, unlike getDashboardFilters, so it reflects the session
        // dashboard and not the refreshed page-cache filters.
        String currentDashboardStr = SessionCache.get().get(KEY_CURRENT_DASHBOARD);
        Dashboard dashboard = JSONObject.parseObject(currentDashboardStr, Dashboard.class);
        return dashboard;
    }

    /**
     * 自动登录Superset
     */
    private void autoLoginSuperset() {
        // Asks the server for session data of the current org and tenant and sends it to the
        // auto-login custom control.
        CustomControl customControl = this.getControl(KEY_AUTO_LOGIN_SUPERSET);
        RequestContext rc = RequestContext.get();
        String clientUrl = rc.getClientUrl();
        JSONObject sessionJo = supersetService().getSession(rc.getOrgId(), this.getTenantDTO().getTenantId());
        String supersetDomain = sessionJo.getString("supersetDomain");
        String topDomain = sessionJo.getString("topDomain");
        // When the server gives no top domain, it is taken from the client URL and logged.
        if (StringUtils.isEmpty(topDomain)) {
            topDomain = StrUtils.parseTopDomain(clientUrl);
            log.info("clientUrl: {}, topDomain: {}", clientUrl, topDomain);
        }
        Date now = new Date();
        String session = sessionJo.getString("session");
        String path = "/superset/welcome/";
        // With domain D, next becomes "D/superset/welcome/" and then gets random=<millis>, joined
        // with "?" or, if next already contains "?", with "&".
        String next = String.format("%s%s", supersetDomain, path);
        next = String.format("%s%srandom=%s", next, next.contains("?") ? "&" : "?", now.getTime());
        String url = StrUtils.getSupersetRedirectUrl(next);

        JSONObject sessionInfoJo = new JSONObject();
        sessionInfoJo.put("supersetDomain", supersetDomain);
        sessionInfoJo.put("url", url);
        sessionInfoJo.put("path", path);
        sessionInfoJo.put("session", session);
        sessionInfoJo.put("topDomain", topDomain);
        // The unique code joins the page id, a random UUID and the path with underscores, so every
        // call sends a different code.
        String uniqueCode =
                String.format("%s_%s_%s", this.getView().getPageId(), UUID.randomUUID().toString(), path);

        Map<String, Object> customData = new HashMap<>();

        BaseResult tmpBaseResult = new BaseResult(BaseResult.SUCCESS, "success", "成功", sessionInfoJo);
        // The payload is wrapped in the same result envelope with the CREATE_NEW_DATA event name
        // that loadDashboard uses for the dashboard.
        CustomBaseResult customBaseResult = new CustomBaseResult(tmpBaseResult,
                this.getView().getPageId(), CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        customData.put("data", customBaseResult.toJSONObject());
        customData.put("timestamp", now.getTime());
        customData.put("pageId", this.getView().getPageId());
        customData.put("uniqueCode", uniqueCode);
        customControl.setData(customData);

        // 缓存已执行过自动登录
        SessionCache.get().put(KEY_HAS_AUTO_LOGIN_SUPERSET, String.valueOf(true));
    }

    /**
     * 加载嵌入式仪表盘
     *
     * @param isInit 是否初始化
     */
    private void loadDashboard(boolean isInit) {
        // Reads the dashboard id and sub-service id from the session copy; the later service reply
        // replaces only the local variable and the cached filters.
        Dashboard dashboard = this.getCurrentDashboard();
        long dashboardId = dashboard.getId();
        Date now = new Date();
        RequestContext rc = RequestContext.get();
        CustomControl customControl = this.getControl(KEY_CUSTOM_CONTROL);

        // 自动登录Superset
        if (!hasAutoLoginSuperset()) {
            this.autoLoginSuperset();
        }

        // 处理仪表盘过滤器
        List<GetDashboardFilterQuery> filterList = new ArrayList<>();
        List<DashboardFilter> dashboardFilterList = this.getDashboardFilters();
        if (CollectionUtils.isNotEmpty(dashboardFilterList)) {
            for (DashboardFilter dashboardFilter : dashboardFilterList) {
                String controlId = dashboardFilter.getControlId();
                String controlType = dashboardFilter.getControlType();
                List<Object> defaultValues = dashboardFilter.getDefaultValues();
                GetDashboardFilterQuery filterQuery = new GetDashboardFilterQuery();
                filterQuery.setFieldId(dashboardFilter.getFieldId());
                filterQuery.setControlType(dashboardFilter.getControlType());
                if (StringUtils.equalsIgnoreCase(controlType,
                        ControlTypeEnum.MUL_BASEDATA_EDIT.getKey())) {
                    // 多选基础资料
                    if (isInit && CollectionUtils.isNotEmpty(defaultValues)) {
                        List<Object> pkList = QueryServiceHelper.queryPrimaryKeys(
                                dashboardFilter.getEntityId(), new QFilter(dashboardFilter.getProperty(), "in", defaultValues).toArray(), "id asc", 100000);
                        // 赋值
                        this.getModel().setValue(controlId, CollectionUtils.isNotEmpty(pkList) ? pkList.toArray() : null);
                    }
                    // 多选基础资料值
                    MulBasedataDynamicObjectCollection doc =
                            (MulBasedataDynamicObjectCollection) this.getModel().getValue(controlId);
                    // The value is read back from the model, so a refresh sends what the user
                    // selected and not the defaults.
                    List<String> valueList = this.getValueListFromDoc(doc, dashboardFilter);
                    if (CollectionUtils.isNotEmpty(valueList)) {
                        filterQuery.setValue(valueList);
                        filterList.add(filterQuery);
                    }
                } else if (StringUtils.equalsIgnoreCase(controlType,
                        ControlTypeEnum.BASEDATA_EDIT.getKey())) {
                    // 基础资料
                    if (isInit && CollectionUtils.isNotEmpty(defaultValues)) {
                        List<Object> pkList = QueryServiceHelper.queryPrimaryKeys(
                                dashboardFilter.getEntityId(), new QFilter(dashboardFilter.getProperty(), "in", defaultValues).toArray(), "id asc", 100000);
                        // 赋值
                        this.getModel().setValue(controlId, CollectionUtils.isNotEmpty(pkList) ? pkList.get(0) : null);
                    }

                    // 基础资料值
                    DynamicObject dynamicObject =
                            (DynamicObject) this.getModel().getValue(controlId);
                    if(dynamicObject != null) {
                        // The value sent is the filter property of the selected object, not its
                        // primary key.
                        Object value = dynamicObject.get(dashboardFilter.getProperty());
                        if (value != null) {
                            filterQuery.setValue(value);
                            filterList.add(filterQuery);
                        }
                    }
                } else if (StringUtils.equalsIgnoreCase(controlType,
                        ControlTypeEnum.COMBO_EDIT.getKey())) {
                    // 下拉框
                    if (isInit && CollectionUtils.isNotEmpty(defaultValues)) {
                        // 赋值
                        this.getModel().setValue(controlId, defaultValues.get(0));
                    }
                    // 下拉值
                    String value =
                            (String) this.getModel().getValue(dashboardFilter.getControlId());
                    if (StringUtils.isNotEmpty(value)) {
                        filterQuery.setValue(value);
                        filterList.add(filterQuery);
                    }
                }
            }
        }

        // 获取仪表盘
        GetDashboardQuery dashboardQuery = new GetDashboardQuery();
        // The guest token is requested so that the reply carries a token for the embed payload.
        dashboardQuery.setId(dashboardId);
        dashboardQuery.setTenantId(this.getTenantDTO().getTenantId());
        dashboardQuery.setNeedGuestToken(true);
        dashboardQuery.setSubServiceId(dashboard.getSubServiceId());
        dashboardQuery.setFilters(filterList);
        BaseResult baseResult = dashboardService().getDashboard(rc.getOrgId(), dashboardQuery);
        // Success needs both the SUCCESS code and non-null data; otherwise a message is shown and
        // the custom control is not updated.
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)
                && baseResult.getData() != null) {
            dashboard = JSONObject.parseObject(baseResult.getDataAsJSONObject().toJSONString(),
                    Dashboard.class);

            // 重新缓存
            this.getCache().put(KEY_FILTERS, dashboard.getFfilters());

            // 更新仪表盘过滤条件显隐状态和文本
            if (dashboardFilterList != null && dashboardFilterList.size() > 0) {
                for (DashboardFilter dashboardFilter : dashboardFilterList) {
                    String name = dashboardFilter.getName();
                    String controlId = dashboardFilter.getControlId();
                    String controlType = dashboardFilter.getControlType();
                    if (StringUtils.equalsIgnoreCase(controlType,
                            ControlTypeEnum.MUL_BASEDATA_EDIT.getKey()) || StringUtils.equalsIgnoreCase(
                            controlType, ControlTypeEnum.BASEDATA_EDIT.getKey())) {
                        // 更新控件描述标签文本
                        Map<String, Object> map1 = new HashMap<>();
                        // Only the zh_CN caption is set; base-data controls get the filter name
                        // and become visible, while combos already got their name from the
                        // FieldAp.
                        map1.put("zh_CN", name);
                        Map<String, Object> map2 = new HashMap<>();
                        map2.put("caption", map1);
                        this.getView().updateControlMetadata(controlId, map2);
                        // 设置可见
                        this.getView().setVisible(Boolean.TRUE, new String[] {controlId});
                    }
                }
            } else {
                // 嵌入组件过滤器动态布局隐藏
                this.getView().setVisible(Boolean.FALSE, new String[] {KEY_FLEX_FILTERS});
            }

            // 嵌入仪表盘信息
            String fdashboardInfo = dashboard.getFdashboardInfo();
            // Without embed info nothing is sent to the custom control, though the filter captions
            // have already been updated.
            if (StringUtils.isNotEmpty(fdashboardInfo)) {
                JSONObject dashboardInfoJo = JSONObject.parseObject(fdashboardInfo);
                String dashboardUuid = dashboardInfoJo.getString("supersetDashboardUuid");
                String supersetDomain = dashboard.getSupersetDomain();
                String guestToken = dashboard.getGuestToken();

                // getBooleanValue yields false for absent keys, so every display flag defaults to
                // false.
                boolean hideTitle = dashboardInfoJo.getBooleanValue("hideTitle");
                boolean hideChartControls = dashboardInfoJo.getBooleanValue("hideChartControls");
                boolean filtersVisible = dashboardInfoJo.getBooleanValue("filtersVisible");
                boolean filtersExpanded = dashboardInfoJo.getBooleanValue("filtersExpanded");
                boolean hideTab = dashboardInfoJo.getBooleanValue("hideTab");

                Map<String, Object> customData = new HashMap<>();
                JSONObject dataJo = new JSONObject();
                dataJo.put("dashboardUuid", dashboardUuid);
                dataJo.put("token", guestToken);
                dataJo.put("domain", supersetDomain);
                dataJo.put("hideTitle", hideTitle);
                dataJo.put("hideTab", hideTab);
                dataJo.put("hideChartControls", hideChartControls);
                dataJo.put("filtersVisible", filtersVisible);
                dataJo.put("filtersExpanded", filtersExpanded);

                BaseResult tmpBaseResult = new BaseResult(BaseResult.SUCCESS, "success", "成功", dataJo);
                CustomBaseResult customBaseResult = new CustomBaseResult(tmpBaseResult,
                        this.getView().getPageId(), CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
                customData.put("data", customBaseResult.toJSONObject());
                // The timestamp comes from the now taken at the start of the load, and the payload
                // carries no unique code, unlike the auto-login payload.
                customData.put("timestamp", now.getTime());
                customData.put("pageId", this.getView().getPageId());
                customControl.setData(customData);
            }
        } else {
            this.getView().showMessage("仪表盘制作中，请稍后再来");
        }
    }

    /**
     * 从多选基础资料数据包中获取过滤属性值列表
     */
    private List<String> getValueListFromDoc(DynamicObjectCollection doc, DashboardFilter filter) {
        // A null collection gives an empty list, which loadDashboard treats as no value for that
        // filter.
        List<String> valueList = new ArrayList<>(10);
        if (doc != null) {
            Iterator<DynamicObject> fmaterialidsItor = doc.iterator();
            while (fmaterialidsItor.hasNext()) {
                DynamicObject dynamicObject = fmaterialidsItor.next();
                String property = filter.getProperty();
                // From each row it takes the object at index 1 and reads the filter property as a
                // string; rows are kept in collection order.
                String propertyValue = dynamicObject.getDynamicObject(1).getString(property);
                valueList.add(propertyValue);
            }
        }
        return valueList;
    }

    //endregion

}
