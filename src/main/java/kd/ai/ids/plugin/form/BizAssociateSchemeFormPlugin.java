/*
 * Drives the edit form of a business association scheme, which links the fields of a chosen
 * business object to the output fields of an algorithm result. The user picks an application, then
 * a model type, then a result type, then a business object. Each choice rebuilds the next dropdown
 * and the field-mapping entry. Tenant, sub-service id, result configuration and the id-to-name
 * maps are shared through the page cache as JSON text, so the order of calls matters: the
 * sub-service id must be cached before the result configuration is loaded, and every later lookup
 * reads that cached configuration. On opening a saved scheme, fields newly added to its business
 * object are first appended and saved, and the dropdowns are then rebuilt without clearing the
 * mapping rows. Saving goes through the savescheme operation, which validates the form before it
 * runs the standard save.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.entity.model.BizObjField;
import kd.ai.ids.core.entity.model.ResultConfig;
import kd.ai.ids.core.entity.model.ResultField;
import kd.ai.ids.core.entity.model.ResultType;
import kd.ai.ids.core.enumtype.AppTypeEnum;
import kd.ai.ids.core.enumtype.DataappSalesForecastEnum;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务关联方案表单插件
 */
public class BizAssociateSchemeFormPlugin extends BaseFormPlugin {

    /**
     * Cache keys for the id-to-name maps, stored as JSON; propertyChanged uses them to turn a
     * selected id into the display name written to appname, modeltypename or resulttypename.
     */
    private static final String KEY_APPID_NAME_MAP = "appid_name_map";
    private static final String KEY_FMODELTYPEID_NAME_MAP = "fmodeltypeid_name_map";
    private static final String KEY_RESULTTYPEID_NAME_MAP = "resulttypeid_name_map";
    /**
     * Key of the custom save operation; afterDoOperation checks the form and only then invokes the
     * standard save.
     */
    private static final String KEY_BTN_SAVESCHEME = "savescheme";
    /**
     * Container shown or hidden by setQueueConfigVisible according to the organisation's
     * message-queue setting.
     */
    private static final String KEY_ADVCONAP_QUEUE = "advconapqueue";
    /**
     * Panel whose visibility follows the receivenotice checkbox, both on load and on change.
     */
    private static final String KEY_FLEX_RECEIVENOTICE = "flexreceivenotice";
    /**
     * Cache key under which beforeBindData stores the primary key of the opened scheme as a
     * string.
     */
    private static final String KEY_PKID = "pkId";
    /**
     * Button that appends the selected filter field to the filter condition text; it is the only
     * control given a click listener by this plugin.
     */
    private static final String KEY_INSERT_FIELD_BTN = "insertfieldbtn";

    /**
     * 获取租户信息
     */
    public TenantDTO getTenantDTO() {
        // Reads the tenant from the page cache first. On a miss it asks ITenantService with the
        // org, tenant and account ids of the current request and caches the result as JSON, so
        // later calls on the same page skip the service. A null result is not cached, so the
        // service is asked again on the next call.
        String tenantDtoStr = this.getCache().get("tenantDTO");
        if (StringUtils.isEmpty(tenantDtoStr)) {
            RequestContext rc = RequestContext.get();
            ITenantService tenantService = Services.get(ITenantService.class);
            TenantDTO tenantDTO = tenantService.getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            if (tenantDTO != null) {
                // 存入缓存
                this.getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            return JSON.parseObject(tenantDtoStr, TenantDTO.class);
        }
    }

    /**
     * Written by initFmodeltypeidComEdit after an application is resolved; null until then.
     */
    private String getSubServiceId() {
        String subServiceId = this.getCache().get("subServiceId");
        return subServiceId;
    }

    /**
     * JSON array text written by loadResultConfig; null when nothing has been loaded or the last
     * load came back empty.
     */
    private String getResultConfig() {
        String resultConfig = this.getCache().get("resultConfig");
        return resultConfig;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_INSERT_FIELD_BTN});
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String evtKey = ctl.getKey();

        super.click(evt);
        // Appends with a single space. For example, the condition "a > 1" with filter field "f1"
        // becomes "a > 1 f1", and an empty condition becomes just "f1". The inserted text is the
        // combo value, which initFilterFieldComboEdit sets to the result field id.
        if (evtKey.equals(KEY_INSERT_FIELD_BTN)) {
            // 插入字段按钮
            String filterField = (String) this.getModel().getValue("filterfield");
            String filterCondition = (String) this.getModel().getValue("filtercondition");
            filterCondition = StringUtils.isEmpty(filterCondition) ? filterField : String.format("%s %s", filterCondition, filterField);
            this.getModel().setValue("filtercondition", filterCondition);
        }
    }

    /**
     * 值改变事件
     *
     * @param e 属性改变事件参数
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // Cascades each upstream choice downward. appid rebuilds the model types, modeltypeid
        // rebuilds the result types, and resulttype rebuilds the filter fields. Each of these, and
        // bizobj, also rebuilds the mapping options and resets the mapping rows through
        // initMappingFieldComboEdit(true).
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if (StringUtils.equalsIgnoreCase(name, "appid")) {
            // A cleared selection becomes the empty string. It matches no key in the cached maps,
            // so the name field is set to null.
            String appId = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
            this.initFmodeltypeidComEdit(appId);
            // This map is filled by loadDataappList during beforeBindData, so it is available
            // before the user can change appid.
            JSONObject idNameJo = this.getCache().getAsObject(KEY_APPID_NAME_MAP);
            this.getModel().setValue("appname", idNameJo.getString(appId));
            this.initMappingFieldComboEdit(true);
        } else if (StringUtils.equalsIgnoreCase(name, "modeltypeid")) {
            String fmodeltypeid = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
            this.initResultTypeComboEdit(fmodeltypeid);
            JSONObject idNameJo = this.getCache().getAsObject(KEY_FMODELTYPEID_NAME_MAP);
            this.getModel().setValue("modeltypename", idNameJo.getString(fmodeltypeid));
            this.initMappingFieldComboEdit(true);
        } else if (StringUtils.equalsIgnoreCase(name, "resulttype")) {
            String resultTypeId = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
            this.getCache().put("resultTypeId", resultTypeId);
            JSONObject idNameJo = this.getCache().getAsObject(KEY_RESULTTYPEID_NAME_MAP);
            this.getModel().setValue("resulttypename", idNameJo.getString(resultTypeId));
            // Both rebuilds read modeltypeid and resulttype from the model; the mapping rebuild
            // also needs bizobj and returns early without it.
            this.initMappingFieldComboEdit(true);
            this.initFilterFieldComboEdit();
        } else if (StringUtils.equalsIgnoreCase(name, "bizobj")) {
            this.initMappingFieldComboEdit(true);
        } else if (StringUtils.equalsIgnoreCase(name, "bizobjfield")) {
            // 校验是否重复
            int rowIndex = changeData[0].getRowIndex();
            String oldValue = changeData[0].getOldValue() != null ? changeData[0].getOldValue().toString() : null;
            EntryGrid entryGrid = getView().getControl("field_mapping_entry");
            EntryData entryData = entryGrid.getEntryData();
            DynamicObject[] dataEntitys = entryData.getDataEntitys();
            List<String> bizobjfieldList = new ArrayList<>();
            if (dataEntitys != null && dataEntitys.length > 0) {
                for (DynamicObject dynamicObject : dataEntitys) {
                    String bizobjfield = dynamicObject.getString("bizobjfield");
                    if (StringUtils.isNotEmpty(bizobjfield)) {
                        bizobjfieldList.add(bizobjfield);
                    }
                }
                long oldCount = bizobjfieldList.size();
                long newCount = bizobjfieldList.stream().distinct().count();
                if (oldCount > newCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("业务对象字段不能重复", "BizAssociateSchemeFormPlugin_0", "ai-ids-plugin"));
                    this.getModel().setValue("bizobjfield", oldValue, rowIndex);
                    return;
                }
            }
        } else if (StringUtils.equalsIgnoreCase(name, "receivenotice")) {
            // Reads the new checkbox value as a boolean and shows or hides the notice panel to
            // match.
            boolean receiveNotice = Boolean.parseBoolean(changeData[0].getNewValue().toString());
            this.setReceiveNoticeVisible(receiveNotice);
        }
    }

    /**
     * 操作执行后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Reacts only to Donothing operations whose key is savescheme; all other operations pass
        // through untouched.
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(KEY_BTN_SAVESCHEME, operateKey)) {
                // 保存方案按钮
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                if (pkValue != null && Long.parseLong(pkValue.toString()) > 0L) {
                    // 不是新增的，需要校验是否已启用，如果启用，则不能编辑
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "ids_biz_associate_scheme");
                    if (dynamicObject.getInt("status") == EnableEnum.AVAIL.getKey()) {
                        this.getView().showTipNotification(ResManager.loadKDString("不支持编辑已启用的方案", "BizAssociateSchemeFormPlugin_1", "ai-ids-plugin"));
                        return;
                    }
                }
                // 字段映射的引用数据字段不能都为空
                EntryGrid entryGrid = getView().getControl("field_mapping_entry");
                EntryData entryData = entryGrid.getEntryData();
                DynamicObject[] dataEntitys = entryData.getDataEntitys();
                List<String> quotefieldList = new ArrayList<>();
                if (dataEntitys != null && dataEntitys.length > 0) {
                    for (DynamicObject dynamicObject : dataEntitys) {
                        String quotefield = dynamicObject.getString("quotefield");
                        if (StringUtils.isNotEmpty(quotefield)) {
                            quotefieldList.add(quotefield);
                        }
                    }
                }
                if (quotefieldList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少配置一个引用数据字段", "BizAssociateSchemeFormPlugin_2", "ai-ids-plugin"));
                    return;
                }

                // 校验自定义参数，解析失败时记录日志并提示
                String customparams = (String) getModel().getValue("customparams");
                if (StringUtils.isNotEmpty(customparams)) {
                    Object obj = null;
                    try {
                        obj = JSON.parse(customparams);
                    } catch (Exception e) {
                        log.info(String.format("%s不是JSON字符串", customparams));
                    }
                    if (obj == null || !(obj instanceof JSONObject)) {
                        getView().showErrorNotification(ResManager.loadKDString("自定义参数必须为JSON字符串", "BizAssociateSchemeFormPlugin_3", "ai-ids-plugin"));
                        return;
                    }
                }

                // 保存
                this.getView().invokeOperation("save");
            }
        }
    }

    /**
     * 初始化映射字段枚举列表
     */
    private void initMappingFieldComboEdit(boolean deleteEntryData) {
        // Needs model type, result type and business object all set; otherwise it returns without
        // touching the options or the rows. The output fields come from the cached result
        // configuration, so loadResultConfig must already have run for the current application.
        Object fmodeltypeidObj = this.getModel().getValue("modeltypeid");
        Object resultTypeIdObj = this.getModel().getValue("resulttype");
        Object bizobj = this.getModel().getValue("bizobj");
        if (fmodeltypeidObj == null || resultTypeIdObj == null || bizobj == null) {
            return;
        }
        String fmodeltypeid = fmodeltypeidObj.toString();
        String resultTypeId = resultTypeIdObj.toString();
        String entityNumber = null;
        if (bizobj != null) {
            DynamicObject bizobjDynamicObject = (DynamicObject) bizobj;
            entityNumber = bizobjDynamicObject.getString("number");
        }
        // 查询算法输出字段
        List<ResultField> resultFieldList = this.getResultFieldList(fmodeltypeid, resultTypeId);
        // With no output fields it returns before the entry is cleared, so the existing mapping
        // rows stay as they are.
        if (resultFieldList == null || resultFieldList.isEmpty()) {
            return;
        }
        // 组装算法输出字段枚举选项
        EntryGrid entryGrid = getView().getControl("field_mapping_entry");
        List<Control> controls = entryGrid.getControls();
        List<BizObjField> bizObjFieldList = this.getBizObjAllFieldList(entityNumber);
        for (Control control : controls) {
            if (control instanceof ComboEdit) {
                ComboEdit comboEdit = (ComboEdit) control;
                List<ComboItem> comboItemList = new ArrayList<>();
                // quotefield options are the algorithm output fields: the value is the field id
                // and the text is the field name.
                if (comboEdit.getKey().equals("quotefield")) {
                    // 引用数据字段
                    for (int i = 0; i < resultFieldList.size(); i++) {
                        ResultField resultField = resultFieldList.get(i);
                        String id = resultField.getId();
                        String quoteFieldName = resultField.getName();
                        LocaleString comboItemText = new LocaleString(quoteFieldName);
                        ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(id));
                        comboItemList.add(comboItem);
                    }
                } else if (comboEdit.getKey().equals("bizobjfield")) {
                    // 业务对象字段
                    for (int i = 0; i < bizObjFieldList.size(); i++) {
                        BizObjField bizObjField = bizObjFieldList.get(i);
                        int fieldType = bizObjField.getFieldType();
                        String fieldName = bizObjField.getFieldName();
                        String fieldCaption = bizObjField.getFieldCaption();
                        // 只支持数值类型、日期和文本类型
                        if (AppConstants.INT_LIST.contains(fieldType) || AppConstants.LONG_LIST.contains(fieldType)
                                || AppConstants.FLOAT_LIST.contains(fieldType) || AppConstants.CHAR_LIST.contains(fieldType)
                                || AppConstants.DATE_LIST.contains(fieldType) || AppConstants.DATETIME_LIST.contains(fieldType)) {
                            LocaleString comboItemText = new LocaleString(fieldCaption);
                            ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(fieldName));
                            comboItemList.add(comboItem);
                            comboEdit.setEnable("s", false, i);
                        }
                    }
                }
                comboEdit.setComboItems(comboItemList);
            }
        }
        // 新增方案或选择/更新业务实体，增加对应关系
        if (deleteEntryData) {
            this.getModel().deleteEntryData("field_mapping_entry");
            int rowCount = bizObjFieldList.size();
            int[] rowIndex = this.getModel().batchCreateNewEntryRow("field_mapping_entry", rowCount);
            for (int i = 0; i < rowCount; i++) {
                BizObjField bizObjField = bizObjFieldList.get(i);
                this.getModel().setValue("bizobjfield", bizObjField.getFieldName(), rowIndex[i]);
            }
        }
    }

    /**
     * 初始化过滤条件字段枚举列表
     */
    private void initFilterFieldComboEdit() {
        // Uses the same output fields as the quotefield options, with the field id as value. When
        // there are none it returns early and the previous filterfield options remain.
        String fmodeltypeid = (String) this.getModel().getValue("modeltypeid");
        String resultTypeId = (String) this.getModel().getValue("resulttype");
        List<ResultField> resultFieldList = this.getResultFieldList(fmodeltypeid, resultTypeId);
        if (resultFieldList == null || resultFieldList.size() <= 0) {
            return;
        }
        ComboEdit filterFieldComboEdit = (ComboEdit) this.getControl("filterfield");
        // 过滤条件字段
        List<ComboItem> comboItemList = new ArrayList<>(resultFieldList.size());
        for (ResultField resultField : resultFieldList) {
            String id = resultField.getId();
            String fieldName = resultField.getName();
            LocaleString comboItemText = new LocaleString(fieldName);
            ComboItem comboItem = new ComboItem(comboItemText, id);
            comboItemList.add(comboItem);
        }
        filterFieldComboEdit.setComboItems(comboItemList);
    }

    /**
     * 初始化算法结果类型枚举列表
     *
     * @param fmodeltypeid
     */
    private void initResultTypeComboEdit(String fmodeltypeid) {
        // Looks up the result types stored under the model type id in the cached result
        // configuration. When there are none it returns before updating either the combo or the
        // cached name map, so both keep their earlier contents.
        Map<String, String> idNameMap = new HashMap<>(3);
        // 获取结果类型
        Map<String, List<ResultType>> fmodeltypeidResultTypeListMap = this.getFmodeltypeidResultTypeListMap();
        List<ResultType> resultTypeList = fmodeltypeidResultTypeListMap.get(fmodeltypeid);
        // 设置结果类型
        ComboEdit resultTypeComboEdit = (ComboEdit) this.getControl("resulttype");
        if (resultTypeList == null || resultTypeList.isEmpty()) {
            return;
        }
        List<ComboItem> resultTypeComboItemList = new ArrayList<>(resultTypeList.size());
        for (ResultType resultType : resultTypeList) {
            String id = resultType.getId();
            String resultTypeName = resultType.getName();
            LocaleString comboItemText = new LocaleString(resultTypeName);
            ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(id));
            resultTypeComboItemList.add(comboItem);
            idNameMap.put(id, resultTypeName);
        }
        resultTypeComboEdit.setComboItems(resultTypeComboItemList);
        // 将id和name的映射关系放入缓存，用于识别选择值对应的名称
        this.getCache().put(KEY_RESULTTYPEID_NAME_MAP, JSON.toJSONString(idNameMap));
    }

    /**
     * 初始化算法类型枚举列表
     *
     * @param appId
     */
    private void initFmodeltypeidComEdit(String appId) {
        // 请求过程中显示加载提示
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中...", "Common_Loading", "ai-ids-plugin")));
        Map<String, String> idNameMap = new HashMap<>();

        // 获取子服务
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = getTenantDTO();
        if (tenantDTO == null) {
            this.getView().hideLoading();
            return;
        }
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), appId);
        // Must precede loadResultConfig, which reads the sub-service id back from the cache
        // through getSubServiceId.
        this.getCache().put("subServiceId", subServiceId);
        // 获取结果配置并设置算法类型
        this.loadResultConfig();
        List<ResultConfig> resultConfigList = this.getResultConfigList();
        // With an empty configuration the modeltypeid options are left unchanged, but the empty
        // map below still replaces the cached names.
        if (resultConfigList != null && !resultConfigList.isEmpty()) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("modeltypeid");
            List<ComboItem> comboItemList = new ArrayList<>(resultConfigList.size());
            for (ResultConfig resultConfig : resultConfigList) {
                String id = resultConfig.getId();
                String name = resultConfig.getName();
                LocaleString comboItemText = new LocaleString(name);
                ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(id));
                comboItemList.add(comboItem);
                idNameMap.put(id, name);
            }
            comboEdit.setComboItems(comboItemList);
        }

        // 将id和name的映射关系放入缓存，用于识别选择值对应的名称
        this.getCache().put(KEY_FMODELTYPEID_NAME_MAP, JSON.toJSONString(idNameMap));
        // 请求结束后隐藏等待页面
        this.getView().hideLoading();
    }

    /**
     * 新增数据事件
     *
     * @param e 业务数据事件参数
     */
    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    /**
     * 打开表单前事件
     *
     * @param e 打开表单事件参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // When an existing scheme is opened, loads it and its business object's number and runs
        // checkIfNewField before data is bound. Fields added to the business object since the last
        // save are therefore stored as new mapping rows when the form shows the scheme.
        super.preOpenForm(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        Object pkId = billShowParameter.getPkId();
        if (pkId != null) {
            String entityId = billShowParameter.getFormId();
            DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(pkId, entityId);
            // Reads the number of the business object referenced by the stored scheme;
            // checkIfNewField uses that number to load the entity metadata.
            String bizobj = schemeDo.getDynamicObject("bizobj").getString("number");
            this.checkIfNewField(bizobj, schemeDo);
        }
    }

    /**
     * 绑定数据前事件
     *
     * @param e 事件参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Runs in order: queue visibility, then the application list, which fills the appid name
        // map. For a stored scheme it then rebuilds in the order application, model type, result
        // type, mapping and filter, because each step reads cache entries written by the step
        // before. receiveNotice defaults to true for a new scheme.
        super.beforeBindData(e);
        RequestContext rc = RequestContext.get();
        BillView billView = (BillView) e.getSource();
        BillShowParameter billShowParameter = (BillShowParameter) billView.getFormShowParameter();
        Object pkId = billShowParameter.getPkId();
        String entityId = billShowParameter.getFormId();
        boolean receiveNotice = true;
        // 消息队列
        this.setQueueConfigVisible(rc);
        //获取应用列表
        this.loadDataappList();
        // 存在对象
        if (pkId != null) {
            this.getCache().put(KEY_PKID, pkId.toString());
            DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(pkId, entityId);
            // 应用ID
            String appId = schemeDo.getString("appid");
            // 算法类型
            String fmodeltypeid = schemeDo.getString("modeltypeid");
            // 是否接收算法消息
            receiveNotice = schemeDo.getBoolean("receivenotice");
            // 初始化算法类型
            this.initFmodeltypeidComEdit(appId);
            // 初始化结果类型
            this.initResultTypeComboEdit(fmodeltypeid);
            // 初始化映射字段
            this.initMappingFieldComboEdit(false);
            // 初始化过滤字段
            this.initFilterFieldComboEdit();
        }
        this.setReceiveNoticeVisible(receiveNotice);
    }

    /**
     * 检查新增字段
     *
     * @param bizobj 业务数据实体
     */
    private void checkIfNewField(String bizobj, DynamicObject schemeDo) {
        // Compares the business object's current field names with the bizobjfield values of the
        // stored rows. Each missing name is appended with seq continuing from the existing row
        // count; for example, 4 stored rows and 2 new fields give seq 5 and 6. Rows for fields no
        // longer on the object are kept, and the scheme is saved only when at least one row was
        // added.
        List<BizObjField> bizObjFieldList = this.getBizObjAllFieldList(bizobj);
        DynamicObjectCollection fieldMappingEntryDoc = schemeDo.getDynamicObjectCollection("field_mapping_entry");
        List<String> oldFieldList = new ArrayList<>();
        for (DynamicObject fieldMappingEntryDo : fieldMappingEntryDoc) {
            oldFieldList.add(fieldMappingEntryDo.getString("bizobjfield"));
        }
        boolean ifNewField = false;
        if (bizObjFieldList != null && bizObjFieldList.size() > 0) {
            int oldSeq = oldFieldList.size();
            for (BizObjField bizObjField : bizObjFieldList) {
                String fieldName = bizObjField.getFieldName();
                if (!oldFieldList.contains(fieldName)) {
                    // 这是新字段，不在原方案中
                    oldSeq++;
                    DynamicObject fieldMappingDo = fieldMappingEntryDoc.addNew();
                    fieldMappingDo.set("seq", oldSeq);
                    fieldMappingDo.set("bizobjfield", fieldName);
                    ifNewField = true;
                }
            }
        }
        if (ifNewField) {
            SaveServiceHelper.save(new DynamicObject[]{schemeDo});
        }
    }

    /**
     * 获取业务数据实体全部字段
     *
     * @param bizobj
     * @return
     */
    private List<BizObjField> getBizObjAllFieldList(String bizobj) {
        // Walks every entity of the main entity type, the header and each entry. For each one it
        // adds the primary key, then every property that has an alias and is a FieldProp or
        // BasedataProp, with its db type as the field type. Returns an empty list when no metadata
        // or alias is found.
        List<BizObjField> bizObjFieldList = new ArrayList<>();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(bizobj);
        if (dt == null || StringUtils.isEmpty(dt.getAlias())) {
            return bizObjFieldList;
        }
        Map<String, EntityType> allEntities = dt.getAllEntities();
        // 获取全字段
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entityType = entry.getValue();
            String entityName = entityType.getName();
            // 获取主键ID
            ISimpleProperty primaryKey = entityType.getPrimaryKey();
            if (primaryKey != null) {
                BizObjField bizObjPkField = new BizObjField();
                bizObjPkField.setEntryEntity(entityName);
                bizObjPkField.setFieldType(primaryKey.getDbType());
                String pkFieldName = primaryKey.getName();
                String pkFieldCaption = "ID";
                // Header fields keep their bare name. Fields of other entities are prefixed with
                // the entity name, and their caption with its display name; for example, field qty
                // of entry entryentity becomes "entryentity.qty". Keys built this way are the ones
                // checkIfNewField compares against.
                if (!(entityType instanceof BillEntityType)) {
                    pkFieldName = String.format("%s.%s", entityName, pkFieldName);
                    pkFieldCaption = String.format("%s.%s", entityType.getDisplayName().getLocaleValue(), pkFieldCaption);
                }
                bizObjPkField.setFieldName(pkFieldName);
                bizObjPkField.setFieldCaption(pkFieldCaption);
                bizObjFieldList.add(bizObjPkField);
            }
            // 获取普通字段
            Map<String, IDataEntityProperty> fieldMap = entityType.getFields();
            if (fieldMap == null || fieldMap.isEmpty()) {
                continue;
            }
            Iterator<Map.Entry<String, IDataEntityProperty>> iterator = fieldMap.entrySet().iterator();
            String fieldName;
            String fieldCaption;
            while (iterator.hasNext()) {
                fieldName = iterator.next().getKey();
                IDataEntityProperty dp = fieldMap.get(fieldName);
                // Properties without an alias are skipped, so only properties that have one become
                // mapping fields.
                if (StringUtils.isEmpty(dp.getAlias())) {
                    continue;
                }
                fieldCaption = dp.getDisplayName().getLocaleValue();
                if (!(entityType instanceof BillEntityType)) {
                    fieldName = String.format("%s.%s", entityName, fieldName);
                    fieldCaption = String.format("%s.%s", entityType.getDisplayName().getLocaleValue(), fieldCaption);
                }
                BizObjField bizObjField = new BizObjField();
                bizObjField.setFieldName(fieldName);
                bizObjField.setFieldCaption(fieldCaption);
                bizObjField.setEntryEntity(entityName);
                if (dp instanceof FieldProp) {
                    FieldProp fieldProp = (FieldProp) dp;
                    bizObjField.setFieldType(fieldProp.getDbType());
                } else {
                    // Properties that are neither plain fields nor basedata references are skipped
                    // before the field is added.
                    if (!(dp instanceof BasedataProp)) {
                        continue;
                    }
                    BasedataProp basedataProp = (BasedataProp) dp;
                    bizObjField.setFieldType(basedataProp.getDbType());
                }
                bizObjFieldList.add(bizObjField);
            }
        }
        return bizObjFieldList;
    }

    /**
     * 设置队列配置参数是否可见
     *
     * @param rc RequestContext
     */
    private void setQueueConfigVisible(RequestContext rc) {
        // Shows the queue panel only when the organisation's IDS parameters enable message-queue
        // configuration.
        IdsParameter idsParameter = Services.get(IIdsParameterService.class).getIdsParameter(rc.getOrgId());
        if (idsParameter.getMqConfig()) {
            this.getView().setVisible(Boolean.TRUE, KEY_ADVCONAP_QUEUE);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_ADVCONAP_QUEUE);
        }
    }

    /**
     * 设置是否接收消息相关参数是否显示
     *
     * @param receiveNotice 是否接收消息
     */
    private void setReceiveNoticeVisible(boolean receiveNotice) {
        this.getView().setVisible(receiveNotice, KEY_FLEX_RECEIVENOTICE);
    }

    /**
     * 绑定数据后事件
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 创建数据后事件
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 给单据编号字段赋值
        this.getModel().setValue("number", "SCHEME-" + new Date().getTime());
        // The number is generated as "SCHEME-" plus the current time in milliseconds, then locked
        // so the user cannot edit it.
        getView().setEnable(Boolean.FALSE, "number");
    }

    /**
     * 加载结果配置信息
     */
    private void loadResultConfig() {
        RequestContext rc = RequestContext.get();
        // Uses the sub-service id cached by initFmodeltypeidComEdit, so it returns the
        // configuration of the application selected last.
        JSONArray dataJa = modelResultService().getResultConfig(rc.getOrgId(), this.getSubServiceId());
        // An empty or missing response clears the "resultConfig" cache entry, so no options from
        // an earlier application remain.
        if (dataJa == null || dataJa.isEmpty()) {
            this.getCache().remove("resultConfig");
            return;
        }
        // Caches the whole array as JSON; getResultConfigList parses it again on each call.
        this.getCache().put("resultConfig", JSON.toJSONString(dataJa));
    }

    private List<ResultConfig> getResultConfigList() {
        // Starts from an empty list, so callers get an empty list rather than null when nothing is
        // cached.
        List<ResultConfig> resultConfigList = new ArrayList<>();
        String resultConfig = this.getResultConfig();
        if (StringUtils.isNotEmpty(resultConfig)) {
            resultConfigList = JSON.parseArray(resultConfig, ResultConfig.class);
        }
        return resultConfigList;
    }

    private Map<String, List<ResultType>> getFmodeltypeidResultTypeListMap() {
        // Keyed by ResultConfig id, the model type id stored in modeltypeid; when two configs
        // share an id, the later one wins.
        Map<String, List<ResultType>> fmodeltypeidResultTypeListMap = new HashMap<>();
        List<ResultConfig> resultConfigList = this.getResultConfigList();
        if (resultConfigList != null && !resultConfigList.isEmpty()) {
            for (ResultConfig resultConfig : resultConfigList) {
                fmodeltypeidResultTypeListMap.put(resultConfig.getId(), resultConfig.getResultTypeList());
            }
        }
        return fmodeltypeidResultTypeListMap;
    }

    private List<ResultField> getResultFieldList(String fmodeltypeid, String resultTypeId) {
        // Compares result type ids ignoring case. If several match, the last match's fields are
        // used; with no match the empty list is returned.
        List<ResultField> resultFieldList = new ArrayList<>();
        Map<String, List<ResultType>> fmodeltypeidResultTypeListMap = this.getFmodeltypeidResultTypeListMap();
        if (fmodeltypeidResultTypeListMap != null) {
            List<ResultType> resultTypeList = fmodeltypeidResultTypeListMap.get(fmodeltypeid);
            if (resultTypeList != null && !resultTypeList.isEmpty()) {
                for (ResultType resultType : resultTypeList) {
                    if (StringUtils.equalsIgnoreCase(resultTypeId, resultType.getId())) {
                        resultFieldList = resultType.getFields();
                    }
                }
            }
        }
        return resultFieldList;
    }

    private void loadDataappList() {
        // Collects the sub-applications under the key of each AppTypeEnum value. Every application
        // gets a name-map entry and a combo item, but items whose id is not a sales-forecast
        // application id are hidden.
        Map<String, String> idNameMap = new HashMap<>();
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = this.getTenantDTO();
        JSONObject dataJo = null;
        // 获取子应用列表
        if (tenantDTO != null) {
            // Skipped when there is no tenant, in which case dataJo stays null and every app type
            // below is treated as empty.
            dataJo = dataAppService().getSubAppList(rc.getOrgId(), rc.getTenantId(), tenantDTO.getTenantId());
        }
        // 汇总各应用类型下的应用
        List<JSONObject> appJoList = new ArrayList<>();
        for (AppTypeEnum appType : AppTypeEnum.values()) {
            JSONArray subAppArray = dataJo == null ? null : dataJo.getJSONArray(appType.getKey());
            if (subAppArray == null || subAppArray.isEmpty()) {
                continue;
            }
            for (int index = 0; index < subAppArray.size(); index++) {
                JSONObject appJo = subAppArray.getJSONObject(index);
                appJoList.add(appJo);
            }
        }
        if (appJoList != null && !appJoList.isEmpty()) {
            // 设置应用名称
            ComboEdit comboEdit = (ComboEdit) this.getControl("appid");
            List<ComboItem> dataappComboItemList = new ArrayList<>(appJoList.size());
            // 获取销售预测应用id
            Set<String> allSfAppIdSet = DataappSalesForecastEnum.getAllAppIdSet();
            for (JSONObject jo : appJoList) {
                String appId = jo.getString("appId");
                String appName = jo.getString("appName");
                idNameMap.put(appId, appName);
                LocaleString comboItemText = new LocaleString(appName);
                ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(appId));
                // 非销售预测应用不显示
                if (!allSfAppIdSet.contains(appId)) {
                    comboItem.setItemVisible(false);
                }
                dataappComboItemList.add(comboItem);
            }
            comboEdit.setComboItems(dataappComboItemList);
        }
        // 将编号和名称的映射关系放入缓存，用于识别选择值对应的名称
        this.getCache().put(KEY_APPID_NAME_MAP, JSON.toJSONString(idNameMap));
    }

}
