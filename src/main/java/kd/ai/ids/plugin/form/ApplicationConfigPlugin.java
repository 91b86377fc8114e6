/*
 * Drives a three-step setup wizard for the sales forecast application. Step 0 builds a tree of the
 * model's business objects and lists the fields of the chosen one. Step 1 shows record counts,
 * application details and a data quality score. Step 2 is the application list step, and the
 * forecast schemes are loaded into a card entry when the page is created. The step index and
 * per-step loaded flags live as JSON under "stepInfo" in the page cache; setControlVisible moves
 * the index by each button's offset and runs a step's loader only the first time that step is
 * reached. The tenant, the sub-service id and each tree entity are also cached as JSON strings, so
 * later events can rebuild them without calling the services again.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.DataScore;
import kd.ai.ids.core.entity.model.DataScoreCheckItem;
import kd.ai.ids.core.entity.model.Dataapp;
import kd.ai.ids.core.entity.model.Entity;
import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.entity.model.EntityTable;
import kd.ai.ids.core.entity.model.Field;
import kd.ai.ids.core.enumtype.IncrementFieldEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IDataQualityService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.EntityUtils;
import kd.ai.ids.plugin.tool.FormTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Listens to the model tree for node clicks and to the wizard for step updates; button clicks
 * reach click once registerListener has registered the five button keys.
 */
public class ApplicationConfigPlugin extends BaseFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, BeforeBindDataListener, WizardStepsListener {
    private static final String KEY_CUSTOMCONTROLAP = "customcontrolap";
    private static final String KEY_ID = "id";
    private static final String KEY_FIELDTYPE = "fieldtype";
    private static final String KEY_FIELDKEY = "fieldkey";
    private static final String KEY_FIELDNAME = "fieldname";
    private static final String KEY_FIELDCOMMENT = "fieldcomment";
    private static final String KEY_INCREMENTFIELD = "incrementfield";
    /**
     * Keys of the map passed to Wizard.setWizardCurrentStep in update.
     */
    private static final String KEY_CURRENT_STEP = "currentStep";
    private static final String KEY_CURRENT_STATUS = "currentStatus";
    //开启预测目标方案配置
    private static final String PREDICT_TARGET_SCHEME = "predictTargetScheme";
    private static final String STEP_INFO = "stepInfo";
    /**
     * Keys of the data map sent to the score custom control in loadDataAssessData: the overall
     * score and the list of four check items.
     */
    private static final String KEY_SCORE = "Score";
    private static final String KEY_CHECK_LIST = "checkList";
    /**
     * Form whose records hold the field rows of the selected entity; initialize and
     * initEntityFieldData run a delete on it before new rows are saved.
     */
    private static final String KEY_FORMID_IDS_ENTITY_FIELD = "ids_entity_field";

    private static final String KEY_WIZARDAP = "wizardap";
    private static final String KEY_BTN_PREV = "btnprev";
    private static final String KEY_BTN_NEXT = "btnnext";
    private static final String KEY_BTN_OK = "btnok";

    private static final String KEY_TAB_GUIDECONTENT = "guidecontent";
    private static final String KEY_TAB_PAGE_AP_1 = "tabpageap1";


    private static final String KEY_LABELAP_ENTITY_BASE_INFO = "labelapentitybaseinfo";
    private static final String KEY_LABELAP_TABLE_BASE_INFO = "labelaptablebaseinfo";

    private static final String KEY_TREEVIEWAP_MODEL = "treeviewapmodel";
    private static final String KEY_LABELAP_DATA_CENTNER = "labelapdatacenter";
    private static final String KEY_LABELAP_BIZ_ORG_COUNT = "labelapbizorgcount";
    private static final String KEY_LABELAP_MATERIAL_GROUP_COUNT = "labelapmaterialgroupcount";
    private static final String KEY_LABELAP_MATERIAL_COUNT = "labelapmaterialcount";
    private static final String KEY_LABELAP_CUSTOMER_COUNT = "labelapcustomercount";
    private static final String KEY_LABELAP_ORDER_COUNT = "labelapordercount";

    private static final String KEY_LABELAP_APP_NAME = "labelapappname";
    private static final String KEY_LABELAP_BIZ_MODULE = "labelapbizmodule";
    private static final String KEY_HTML_APP_DESCRIBE = "htmlapappdescribe";
    private static final String KEY_HTML_BIZOBJ = "htmlapbizobj";

    //主数据列表
    private static final String KEY_ENTITY_NAME_BIZ_ORG = "bos_org";
    /**
     * Entity names that, together with the org entity above, are counted by the data quality
     * service on the assessment step.
     */
    private static final String KEY_ENTITY_NAME_MATERIAL_GROUP = "bd_materialgroup";
    private static final String KEY_ENTITY_NAME_MATERIAL = "bd_material";
    private static final String KEY_ENTITY_NAME_CUSTOMER = "bd_customer";
    private static final String KEY_ENTITY_NAME_ORDER = "sm_salorder";
    private static final String KEY_BILLLISTAP_ENTITY_FIELD = "billlistapenityfield";

    //布局
    private static final String KEY_FLEX_CONFIG = "flexconfig";
    /**
     * The config panel and this result panel are shown in turn: forwardToApplicationConfigPage
     * shows the result panel, and setControlVisible shows the config panel again.
     */
    private static final String KEY_FLEX_CONFIG_RESULT = "flexconfigresult";
    private static final String KEY_BTN_RE_CONFIG = "btnreconfig";
    private static final String KEY_IMAGEAP = "imageap";

    private static final String KEY_ENTRY_ENTITY = "entryentity";
    /**
     * Field names matching the card entry fields that loadSchemeList fills, one per scheme
     * property read from the service JSON.
     */
    private static final String KEY_FMODELTYPEID_FNAME = "fmodeltypeidfname";
    private static final String KEY_FPREDIMENTYPE_ORG_FNAME = "fpredimentypeOrgFname";
    private static final String KEY_FPREDIMENTYPE_PRODUCT_FNAME = "fpredimentypeProductFname";
    private static final String KEY_FPRETIMETYPE_FNAME = "fpretimetypeFname";
    private static final String KEY_FTN = "ftn";
    private static final String KEY_FPREVALUETYPE_FNAME = "fprevaluetypeFname";
    private static final String KEY_VECTORAP_CONFIG = "vectorapconfig";
    /**
     * Per-row flag set to the YES or NO key of YesNoEnum, depending on whether the application is
     * online.
     */
    private static final String KEY_APP_IS_ONLINE = "appisonline";


    /**
     * 获得租户信息
     */
    public TenantDTO getTenantDTO(){
        // Reads the tenant cached as JSON first; on a miss it asks the tenant service, using the
        // org, tenant and account ids of the current request.
        String s = getCache().get("tenantDTO");
        if (StringUtils.isEmpty(s)) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = Services.get(ITenantService.class).getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            // A null tenant is not cached, so the next call queries the service again.
            if(tenantDTO!=null){
                getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        }

        return JSON.parseObject(s, TenantDTO.class);
    }


    /**
     * 获取subServiceId
     */
    private String getSubServiceId() {
        // On a cache miss, the sales forecast app id and the tenant id are both needed to ask the
        // data app service for the id.
        String s = getCache().get("subServiceId");
        if (StringUtils.isEmpty(s)) {
            RequestContext rc = RequestContext.get();
            String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
            TenantDTO tenantDTO = getTenantDTO();
            // Without a tenant nothing is fetched or cached, and the value read from the cache
            // above is returned as it is.
            if (tenantDTO != null) {
                s = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
                setSubServiceId(s);
            }
        }
        return s;
    }

    /**
     * Stores the id in the page cache entry that getSubServiceId reads first, so later calls need
     * no service call.
     */
    public void setSubServiceId(String subServiceId) {
        getCache().put("subServiceId", subServiceId);
    }

    /**
     * 获取步骤信息
     */
    private JSONObject getStepInfo() {
        // An absent entry yields an empty object, so getIntValue("stepIndex") reads 0 and each
        // loaded flag reads false.
        String s = getCache().get("stepInfo");
        if (StringUtils.isEmpty(s)) {
            return new JSONObject();
        }
        return JSON.parseObject(s);
    }

    /**
     * 设置步骤信息
     */
    public void setStepInfo(JSONObject stepInfo) {
        // Must be called after each change, because getStepInfo returns a freshly parsed copy and
        // edits to that copy are otherwise lost.
        getCache().put("stepInfo", stepInfo.toJSONString());
    }

    /**
     * The delete runs when the form is initialized, before any entity's field rows are built for
     * this page.
     */
    @Override
    public void initialize() {
        super.initialize();

        //删除虚拟模型创建的临时数据
        DeleteServiceHelper.delete(KEY_FORMID_IDS_ENTITY_FIELD,null);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The model tree gets both a query and a click listener; only clicks do work, switching
        // the field list to the clicked entity.
        TreeView tv = this.getView().getControl(KEY_TREEVIEWAP_MODEL);
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);

        // All five keys route to click, where prev, next and re-config move the wizard by -1, +1
        // and -2 steps.
        this.addClickListeners(new String[]{KEY_BTN_PREV, KEY_BTN_NEXT, KEY_BTN_OK, KEY_BTN_RE_CONFIG,KEY_VECTORAP_CONFIG});

        Wizard wizard = this.getControl(KEY_WIZARDAP);
        wizard.addWizardStepsListener(this);

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        switch (btnKey){
            case KEY_BTN_PREV:
                // Each step change re-reads the tenant, normally from the cache, because the step
                // loaders need its tenant id.
                setControlVisible(getTenantDTO(),-1);
                break;
            case KEY_BTN_NEXT:
                setControlVisible(getTenantDTO(),1);
                break;
            case KEY_BTN_OK:
                forwardToApplicationConfigPage();
                break;
            case KEY_BTN_RE_CONFIG: {
                // Re-config is offered on the result panel reached by OK on step 2, so the -2
                // offset leads back to step 0. Example: index 2 plus -2 gives 0, and the config
                // panel is shown with prev disabled. Because loadedStepIndex0 is already set, the
                // tree is not rebuilt.
                setControlVisible(getTenantDTO(), -2);
                //选中第一个tab
                Tab tab = this.getControl(KEY_TAB_GUIDECONTENT);
                tab.activeTab(KEY_TAB_PAGE_AP_1);
                break;
            }
            case KEY_VECTORAP_CONFIG:
                openPredictObjConfig();
                break;
            default:
                break;
        }
    }

    /**
     * 打开预测对象范围配置窗口
     */
    private void openPredictObjConfig() {
        // The scheme used is the one in the card entry row that has focus; its fmodeltypeid is
        // passed to the ids_predict_obj_config form as a custom parameter.
        CardEntry cardEntry = this.getControl(KEY_ENTRY_ENTITY);

        //获得焦点行号
        int focusRow = cardEntry.getEntryState().getFocusRow();

        //获取模型id
        String fmodeltypeid = (String) this.getModel().getValue("fmodeltypeid", focusRow);

        //创建一个Map用来存放自定义参数
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("fmodeltypeid", fmodeltypeid);

        //打开对象配置窗口
        String caption = ResManager.loadKDString("配置预测对象范围", "PredictObjConfigFormPlugin_0", "ai-ids-plugin");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ids_predict_obj_config");
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParams(customParams);
        // Opens as a new tab of the main page.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Swaps the wizard panel for the result panel and shows an animated image. The cached step
     * index is left unchanged, so a later setControlVisible call continues from step 2.
     */
    private void forwardToApplicationConfigPage() {
        Image meImage = this.getControl(KEY_IMAGEAP);
        meImage.setUrl("kingdee/ai-ids/modelanalysic/img/config_result.gif");
        this.getView().setVisible(false, KEY_FLEX_CONFIG);
        this.getView().setVisible(true, KEY_FLEX_CONFIG_RESULT);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    /**
     * Applies an offset to the cached step index, loads that step's data once, and sets the
     * buttons for it. An offset of 0 re-applies the current step, as createNewData does. An index
     * outside 0 to 2 is still stored, but it changes no button states.
     */
    private void setControlVisible(TenantDTO tenantDTO,int stepIndexOffset) {
        // A step change returns to the config panel, undoing forwardToApplicationConfigPage.
        this.getView().setVisible(true, KEY_FLEX_CONFIG);
        this.getView().setVisible(false, KEY_FLEX_CONFIG_RESULT);

        JSONObject stepInfo = getStepInfo();
        // Example: a stored index of 1 with the next button's +1 gives 2, so OK is shown and next
        // is hidden.
        int stepIndex = stepInfo.getIntValue("stepIndex") + stepIndexOffset;
        stepInfo.put("stepIndex", stepIndex);

        //选择数据源设置默认按钮行为
        if(stepIndex == 0){
            // The loaded flag is kept in the same cached object, so returning to step 0 with prev
            // does not rebuild the tree.
            if (!stepInfo.getBooleanValue("loadedStepIndex0")) {
                loadSelectDataSource(tenantDTO);
                stepInfo.put("loadedStepIndex0", true);
            }
            this.getView().setVisible(false, KEY_BTN_OK);
            this.getView().setVisible(true, KEY_BTN_NEXT);
            this.getView().setEnable(false, KEY_BTN_PREV);

        } else if (stepIndex == 1) { //数据评估
            // Assessment data is fetched once per page; going back and then forward again shows
            // the earlier counts and score.
            if (!stepInfo.getBooleanValue("loadedStepIndex1")) {
                loadDataAssessData(tenantDTO);
                stepInfo.put("loadedStepIndex1", true);
            }
            this.getView().setVisible(false, KEY_BTN_OK);
            this.getView().setVisible(true, KEY_BTN_NEXT);
            this.getView().setEnable(true, KEY_BTN_PREV);
        } else if (stepIndex == 2) { //应用列表
            if (!stepInfo.getBooleanValue("loadedStepIndex2")) {
            }
            // The last step replaces next with OK, which leads to the result panel.
            this.getView().setVisible(false, KEY_BTN_NEXT);
            this.getView().setVisible(true, KEY_BTN_PREV,KEY_BTN_OK);
            this.getView().setEnable(true, KEY_BTN_PREV);
        }
        // Written back even when no loader ran, so the new index is there for the next button
        // press.
        setStepInfo(stepInfo);
    }

    /**
     * 创建新数据
     * @param e BizDataEventArgs
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        RequestContext rc = RequestContext.get();
        // Each new page starts at step 0 with no loaded flags, so the offset-0 call below loads
        // the data source tree at once.
        JSONObject stepInfo = new JSONObject();
        stepInfo.put("stepIndex", 0);
        TenantDTO tenantDTO = getTenantDTO();
        setStepInfo(stepInfo);
        setControlVisible(tenantDTO, 0);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Schemes are loaded after the data model exists, once per new page, whatever the wizard
        // step.
        loadSchemeList();
    }

    private void loadSchemeList() {
        // beginInit and endInit wrap the row creation and value setting; endInit sits in finally
        // so it runs even if a service call throws.
        this.getModel().beginInit();
        RequestContext rc = RequestContext.get();
        try {
            JSONArray dataJa = null;
            // The scheme query depends on whether the sales forecast application is online. An
            // online application lists only its online schemes; otherwise all schemes are listed.
            // Both queries use the sub-service id resolved through the cache.
            String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
            //判断应用是否开启
            boolean appIsOnline = dataAppService().appIsOnline(rc.getOrgId(), getTenantDTO().getTenantId(), salesForecastAppId);
            // 应用处于开通状态，只查询开通方案
            if (appIsOnline){
                dataJa = anaResultService().getOnlineSchemeList(rc.getOrgId(), getSubServiceId());
            }else {
                dataJa = anaResultService().getAllSchemeList(rc.getOrgId(), getSubServiceId());
            }
            // A null reply leaves the entry empty. A reply of n schemes creates n rows at once,
            // and row i is filled from the i-th JSON object, so row and array indexes stay
            // aligned.
            if (dataJa != null) {
                //插入数据
                int modelCount = dataJa.size();
                // 批量新增不向页面推数据
                this.getModel().batchCreateNewEntryRow("entryentity", modelCount);
                // 使用 for 循环遍历 JSONArray
                for(int index = 0; index < dataJa.size(); index++) {
                    JSONObject jo = (JSONObject) dataJa.get(index);
                    String fmodeltypeid = jo.getString("fmodeltypeid");//方案ID
                    String fmodeltypeidFname = jo.getString("fmodeltypeidFname");//模型名称
                    String fpredimentypeOrgFname = jo.getString("fpredimentypeOrgFname");//组织维度
                    String fpredimentypeProductFname = jo.getString("fpredimentypeProductFname");//产品维度
                    String fpretimetypeFname = jo.getString("fpretimetypeFname");//预测粒度
                    String ftn = jo.getString("ftn");// 方案编码
                    String fprevaluetypeFname = jo.getString("fprevaluetypeFname");//预测目标
                    this.getModel().setValue("fmodeltypeid", fmodeltypeid, index);
                    this.getModel().setValue("fmodeltypeidfname", fmodeltypeidFname, index);
                    this.getModel().setValue("fpredimentypeOrgFname", fpredimentypeOrgFname, index);
                    this.getModel().setValue("fpredimentypeProductFname", fpredimentypeProductFname, index);
                    this.getModel().setValue("fpretimetypeFname", fpretimetypeFname, index);
                    this.getModel().setValue("ftn", ftn, index);
                    this.getModel().setValue("fprevaluetypeFname", fprevaluetypeFname, index);
                    // Every row gets the same online flag, taken from the single check made before
                    // the query.
                    this.getModel().setValue(KEY_APP_IS_ONLINE, appIsOnline ? YesNoEnum.YES.getKey():YesNoEnum.NO.getKey(), index);

                }
            }
        } finally {
            //结束页面事件触发
            this.getModel().endInit();
        }

        FormTools.cachePageId(this.getView());

    }


    /**
     * Fills step 1 with record counts of five master data entities and the account name of the
     * request. It adds the application's name, module and description from the IDS server, and the
     * names of the model's head entity tables. It also fills a data quality score for sales orders
     * when the form has the score control.
     */
    private void loadDataAssessData(TenantDTO tenantDTO) {
        RequestContext rc = RequestContext.get();

        IFormView view = this.getView();

        IDataQualityService dataQualityService = dataQualityService();

        // 数据评估结果显示 $表格
        int bizOrgCount = dataQualityService.count(KEY_ENTITY_NAME_BIZ_ORG);
        int materialGroupCount = dataQualityService.count(KEY_ENTITY_NAME_MATERIAL_GROUP);
        int materialCount = dataQualityService.count(KEY_ENTITY_NAME_MATERIAL);
        int customerCount = dataQualityService.count(KEY_ENTITY_NAME_CUSTOMER);
        int orderCount = dataQualityService.count(KEY_ENTITY_NAME_ORDER);

        // The data center label shows the name of the account that the current request belongs to.
        Account account = AccountUtils.getAccountById(rc.getAccountId());
        this.setLabelText(KEY_LABELAP_DATA_CENTNER, account.getAccountName());
        this.setLabelText(KEY_LABELAP_BIZ_ORG_COUNT, String.valueOf(bizOrgCount));
        this.setLabelText(KEY_LABELAP_MATERIAL_GROUP_COUNT, String.valueOf(materialGroupCount));
        this.setLabelText(KEY_LABELAP_MATERIAL_COUNT, String.valueOf(materialCount));
        this.setLabelText(KEY_LABELAP_CUSTOMER_COUNT, String.valueOf(customerCount));
        this.setLabelText(KEY_LABELAP_ORDER_COUNT, String.valueOf(orderCount));

        // 可用应用 $表格
        JSONObject paramsJo = new JSONObject();
        paramsJo.put("appId", dataAppService().getSalesForecastAppIdByPlatformCode());
        // The application details come from a POST to the IDS server's client proxy, carrying the
        // sales forecast app id.
        BaseResult baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/clientproxy/dataapp/get", paramsJo);

        // When the reply carries no data, the labels are filled from an empty Dataapp instead.
        Dataapp dataapp = new Dataapp();
        if (baseResult.getData() != null) {
            JSONObject jsonObject = baseResult.getDataAsJSONObject();
            dataapp = jsonObject.toJavaObject(Dataapp.class);
        }

        EntityCatalog entityCatalog = dataAppService().getModelData(rc.getOrgId(), tenantDTO.getTenantId(), dataAppService().getSalesForecastAppIdByPlatformCode());
        // Head entity table names are joined with the Chinese enumeration comma; for example, two
        // names become "A、B", which is shown as HTML content.
        List<EntityTable> entityTableList = EntityUtils.getHeadEntityTableList(entityCatalog);
        List<String> entityNameList = entityTableList.stream().map(EntityTable::getName).collect(Collectors.toList());
        String entityNames = org.apache.commons.lang3.StringUtils.join(entityNameList, "、");

        Label appNameLabel = view.getControl(KEY_LABELAP_APP_NAME);
        appNameLabel.setText(dataapp.getAppName());
        Label bizModuleLabel = view.getControl(KEY_LABELAP_BIZ_MODULE);
        bizModuleLabel.setText(dataapp.getBussinessName());
        Html apppDescribeHtml = view.getControl(KEY_HTML_APP_DESCRIBE);
        apppDescribeHtml.setConent(dataapp.getDescripe());
        Html bizobjHtml = view.getControl(KEY_HTML_BIZOBJ);
        bizobjHtml.setConent(entityNames);

        // The score widget is filled only if the form has the custom control.
        CustomControl ctl = (CustomControl) this.getControl(KEY_CUSTOMCONTROLAP);
        if (ctl != null) {
            DataScore dataScore = dataQualityService().calcScore("sm_salorder");
            Map<String, Object> model = new HashMap<>();
            // Each check item carries one quality dimension's score from the same calcScore
            // result, with a percent of 100.0. The four items and the overall score make up the
            // map the control receives under Score and checkList.
            Double percent = 100.0;
            DataScoreCheckItem checkItem = new DataScoreCheckItem("aiy_sjlsdjc_20_20",
                    ResManager.loadKDString("数据离散度检测", "ApplicationConfigPlugin_7", "ai-ids-plugin"),
                    dataScore.getDispersionScore(), percent);

            DataScoreCheckItem checkItem1 = new DataScoreCheckItem("aiy_sjycjc_20_20",
                    ResManager.loadKDString("数据异常检测", "ApplicationConfigPlugin_8", "ai-ids-plugin"),
                    dataScore.getOutlierScore(), percent);

            DataScoreCheckItem checkItem2 = new DataScoreCheckItem("aiy_sjqsjc_20_20",
                    ResManager.loadKDString("数据缺失度检测", "ApplicationConfigPlugin_9", "ai-ids-plugin"),
                    dataScore.getMissingScore(), percent);

            DataScoreCheckItem checkItem3 = new DataScoreCheckItem("aiy_sjljc_20_20",
                    ResManager.loadKDString("数据量检测", "ApplicationConfigPlugin_10", "ai-ids-plugin"),
                    dataScore.getSizeScore(), percent);

            List<DataScoreCheckItem> list = new ArrayList<>();
            list.add(checkItem);
            list.add(checkItem1);
            list.add(checkItem2);
            list.add(checkItem3);

            model.put(KEY_SCORE, dataScore.getScore());
            model.put(KEY_CHECK_LIST, list);

            ctl.setData(model);
        }
    }

    /**
     * 加载实体
     * @param tenantDTO 租户信息
     */
    private void loadSelectDataSource(TenantDTO tenantDTO) {
        //服务请求上下文
        RequestContext rc = RequestContext.get();
        //通过模型接口获取到实体列表
        EntityCatalog entityCatalog = dataAppService().getModelData(rc.getOrgId(), tenantDTO.getTenantId(), dataAppService().getSalesForecastAppIdByPlatformCode());
        // Without a model catalog, the tree stays empty and no entity is cached or selected.
        if (entityCatalog == null) {
            return;
        }
        //获取左侧树
        TreeView tv = (TreeView) this.getView().getControl(KEY_TREEVIEWAP_MODEL);
        // Builds the tree as root, then business cloud, application, entity, child entity and
        // grandchild entity. The root is hidden after it is added, so the clouds appear as the top
        // level.
        String rootId = entityCatalog.getId();
        //创建一个根节点
        TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部", "ApplicationConfigPlugin_11", "ai-ids-plugin"), true);
        //将根节点设置为展开状态
        rootNode.setIsOpened(true);

        Entity initEntity = null;
        TreeNode initTreeNode = null;
        // 业务云
        List<EntityCatalog> bizCloudList = entityCatalog.getChildren();
        //Entity缓存
        Map<String, String> cache = new HashMap<>();
        // Each entity placed in the tree, at any of the three entity levels, is also serialized
        // into this map. This lets treeNodeClick find it by node id, which is the entity key.
        for (EntityCatalog bizCloudEntityCatalog : bizCloudList) {
            TreeNode tn1 = new TreeNode(bizCloudEntityCatalog.getParentid(), bizCloudEntityCatalog.getKey(), bizCloudEntityCatalog.getText(), true);
            tn1.setIcon("folder");
            tn1.setIsOpened(true);
            // 应用
            List<EntityCatalog> appList = bizCloudEntityCatalog.getChildren();
            for (EntityCatalog appEntityCatalog : appList) {
                TreeNode tn2 = new TreeNode(appEntityCatalog.getParentid(), appEntityCatalog.getKey(), appEntityCatalog.getText(), true);
                tn2.setIsOpened(true);
                //获取每个应用下的对象
                List<EntityCatalog> entityList = appEntityCatalog.getChildren();
                for (EntityCatalog entityEntityCatalog : entityList) {
                    //获取对象的实体
                    Entity entity = entityEntityCatalog.getEntity();
                    // Catalog entries without an entity get no node.
                    if(entity == null){
                        continue;
                    }
                    String entityKey = entity.getKey();
                    TreeNode tn3 = new TreeNode(entityEntityCatalog.getParentid(), entityKey, entityEntityCatalog.getText(), true);
                    tn2.addChild(tn3);
                    tn3.setIsOpened(true);

                    // The first entity found in traversal order has its fields loaded right away,
                    // and its node is focused once the tree is added, so step 0 opens with a field
                    // list.
                    if (initEntity == null) {
                        initEntity = entity;
                        initTreeNode = tn3;
                        initEntityFieldData(initEntity);
                    }

                    // Children and grandchildren take the top entity's id as their entity id, so a
                    // clicked sub-entity still carries the id of the entity it belongs to.
                    entity.setEntityId(entity.getId());
                    putEntityToCache(cache, entity);

                    List<Entity> entityChildrenList = entity.getChildren();
                    if (!CollectionUtils.isEmpty(entityChildrenList)) {
                        for (Entity childrenEntity : entityChildrenList) {
                            childrenEntity.setEntityId(entity.getId());
                            putEntityToCache(cache, childrenEntity);

                            List<Entity> subEntityChildrenList = childrenEntity.getChildren();
                            boolean isParent = false;
                            // A child is drawn as a parent node only when it has children of its
                            // own.
                            isParent = !CollectionUtils.isEmpty(childrenEntity.getChildren());

                            TreeNode tn4 = new TreeNode(entity.getKey(), childrenEntity.getKey(), childrenEntity.getName(), isParent);
                            tn3.addChild(tn4);
                            tn4.setIsOpened(true);

                            if (!CollectionUtils.isEmpty(subEntityChildrenList)) {
                                for (Entity subChildrenEntity : subEntityChildrenList) {
                                    subChildrenEntity.setEntityId(entity.getId());
                                    putEntityToCache(cache, subChildrenEntity);

                                    List<Entity> subSubEntityChildrenList = subChildrenEntity.getChildren();
                                    boolean subEntityIsParent = false;
                                    // Entities below the grandchild level only decide whether the
                                    // grandchild is drawn as a parent; they get neither a node nor
                                    // a cache entry.
                                    subEntityIsParent = !CollectionUtils.isEmpty(subSubEntityChildrenList);
                                    TreeNode tn5 = new TreeNode(entity.getKey(), subChildrenEntity.getKey(), subChildrenEntity.getName(), subEntityIsParent);
                                    tn4.addChild(tn5);
                                    tn5.setIsOpened(true);
                                }
                            }
                        }
                    }
                }

                // Each application node is attached after its entity subtree is complete.
                tn1.addChild(tn2);
            }

            rootNode.addChild(tn1);
        }
        // The tree is sent to the control once, after the whole hierarchy is built.
        tv.addNode(rootNode);
        tv.setRootVisible(false);
        // Focus goes to the node of the entity whose fields were loaded during the traversal.
        if (initTreeNode != null) {
            tv.focusNode(initTreeNode);
        }

        // 缓存界面模型
        getCache().put(cache);
    }

    /**
     * 将实体放入缓存
     * @param data 缓存的map
     * @param entity 实体
     */
    private void putEntityToCache(Map<String, String> data, Entity entity) {
        // Serialized without its children, so each cache entry holds one entity. An entity key met
        // twice keeps the entry written last.
        JSONObject o = (JSONObject) JSONObject.toJSON(entity);
        o.remove("children");
        data.put("EntityCache_" + entity.getKey(), o.toJSONString());
    }

    /**
     * 从缓存获取Entity实体
     * @param entityKey 实体名称
     * @return 实体
     */
    private Entity getEntityFromCache(String entityKey) {
        // Returns null for any node id that was not cached, so clicks on cloud and application
        // nodes normally change nothing.
        String s = getCache().get("EntityCache_" + entityKey);
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        return JSON.parseObject(s, Entity.class);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // The node id is the entity key that was used when the tree was built.
        String entityKey = (String) treeNodeEvent.getNodeId();
        log.info("#####treeNodeClick entityKey : {}" + entityKey);
        Entity entity = getEntityFromCache(entityKey);
        if(entity!=null){
            log.info("##### entity:{}", JSONObject.toJSONString(entity));
            initEntityFieldData(entity);
        }

    }

    /**
     * 初始化单据字段数据
     */
    private void initEntityFieldData(Entity entity) {
        // A null entity leaves the labels and the field list as they are.
        if(entity == null){
            return;
        }
        Label entityBaseInfoLabel = (Label) this.getView().getControl(KEY_LABELAP_ENTITY_BASE_INFO);
        // Example: an entity named Order with id 123 is shown as 单据：Order(123).
        entityBaseInfoLabel.setText(String.format("%s：%s(%s)",
                ResManager.loadKDString("单据",  "ApplicationConfigPlugin_12", "ai-ids-plugin"), entity.getName(), entity.getId()));
        Label tableBaseInfoLabel = (Label) this.getView().getControl(KEY_LABELAP_TABLE_BASE_INFO);
        tableBaseInfoLabel.setText(String.format("%s：%s",
                ResManager.loadKDString("表名", "ApplicationConfigPlugin_13", "ai-ids-plugin"), entity.getTableName()));
        List<Field> fieldList = CommonUtil.emptyIfNull(entity.getFields());
        DynamicObject[] dynamicObjects = new DynamicObject[fieldList.size()];

        int dynamicObjectsIndex = 0;
        for (Field field : fieldList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(KEY_FORMID_IDS_ENTITY_FIELD);
            // Each field becomes one record with a newly generated long id.
            dynamicObject.set(KEY_ID, ID.genLongId());
            dynamicObject.set(KEY_FIELDTYPE, field.getFieldType());
            dynamicObject.set(KEY_FIELDKEY, field.getFieldName());
            dynamicObject.set(KEY_FIELDNAME, field.getKey());
            dynamicObject.set(KEY_FIELDCOMMENT, field.getName());
            // Only the field whose key matches the entity's increment field, ignoring case, gets
            // the YES key; for example, increment field "MODIFYTIME" marks a field keyed
            // "modifytime". All other fields get NO.
            dynamicObject.set(KEY_INCREMENTFIELD,
                    StringUtils.equalsIgnoreCase(entity.getIncrementField(), field.getKey()) ? String.valueOf(IncrementFieldEnum.YES.getKey()) : String.valueOf(IncrementFieldEnum.NO.getKey()));
            dynamicObjects[dynamicObjectsIndex] = dynamicObject;
            dynamicObjectsIndex++;
        }
        //删除虚拟模型创建的临时数据
        DeleteServiceHelper.delete(KEY_FORMID_IDS_ENTITY_FIELD,null);
        // 新增字段
        SaveServiceHelper.save(dynamicObjects);

        // The bill list reloads after the save so it shows the rows just written for this entity.
        BillList billList = (BillList) this.getControl(KEY_BILLLISTAP_ENTITY_FIELD);
        if (billList != null) {
            billList.refreshData();
        }
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

    }

    /**
     * Whenever the wizard reports a step update, its current step is set to index 1 with the
     * status error, using the two keys defined above.
     */
    @Override
    public void update(StepEvent e) {
        Wizard wizard = this.getControl(KEY_WIZARDAP);
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put(KEY_CURRENT_STEP, 1);
        currentStepMap.put(KEY_CURRENT_STATUS, "error");
        wizard.setWizardCurrentStep(currentStepMap);
    }
}
