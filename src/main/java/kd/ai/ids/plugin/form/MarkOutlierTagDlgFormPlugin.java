/*
 * Runs the dialog for marking an outlier sample with a tag, a remark, an affected date range and
 * an optional weight. afterCreateNewData fills the tag type combo and shows one radio button per
 * enabled tag record of the default type. propertyChanged rebuilds those buttons whenever the
 * combo changes. The OK click validates the input, stores a JSON result in the form cache and
 * closes the view, and beforeClosed passes that cached string back to the parent. Three cache
 * entries carry state between these steps: the mark type, the keys of the radio buttons added at
 * runtime and the saved result.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.ai.ids.core.enumtype.AppConfigParameterEnum;
import kd.ai.ids.core.enumtype.MarkTypeEnum;
import kd.ai.ids.core.enumtype.SubParameterScopeEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.plugin.tool.ShowTipsTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 标注离群样本（标签+备注）插件
 */

public class MarkOutlierTagDlgFormPlugin extends BaseFormPlugin {

    /**
     * 标签 - 自由面板容器
     */
    private static final String KEY_FLEX_TAG = "flexpanelaptag";

    /**
     * 标签 - 单选按钮组
     */
    private static final String KEY_RADIOGROUP_TAG = "radiogrouptag";

    /**
     * 影响日期范围
     */
    private static final String KEY_DATE_RANGE = "daterange";

    /**
     * 备注
     */
    private static final String KEY_CUSTOM_TAG = "customtag";

    /**
     * 确定- 按钮
     */
    private static final String KEY_BTNOK = "btnok";

    /**
     * 取消- 按钮
     */
    private static final String KEY_BTNCANCEL = "btncancel";

    /**
     * 标签类别 - 下拉框
     */
    private static final String KEY_TAG_TYPE_COMBO = "tagtype";

    /**
     * 权重 - 数值框
     */
    private static final String KEY_FWEIGHT = "fweight";

    /**
     * 缓存标注标签结果
     */
    private static final String KEY_SAVE_MARK_RESULT = "saveMarkResult";

    /**
     * 缓存现有标签key集合
     */
    private static final String KEY_EXIST_TAG_KEY_LIST = "existTagKeyList";

    /**
     * 维度标签下拉列表
     */
    private static final String TAGTYPE_ITEM_LIST = "[" +
            "{\"id\":\"finvorgid\",\"name\":\"库存组织标签\"}," +
            "{\"id\":\"fwarehouseid\",\"name\":\"仓库标签\"}," +
            "{\"id\":\"fcustid\",\"name\":\"客户标签\"}," +
            "{\"id\":\"fmaterialid\",\"name\":\"物料标签\"}," +
            "{\"id\":\"fother\",\"name\":\"其他\"}]";

    /**
     * 单据标签下拉列表
     */
    private static final String TAGTYPE_BILL_LIST = "[{\"id\":\"bill\",\"name\":\"单据标签\"}]";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件
        this.addClickListeners(new String[]{KEY_BTNOK, KEY_BTNCANCEL});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of the tag type combo is handled; changes to any other field are ignored
        // here.
        String name = e.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(name, KEY_TAG_TYPE_COMBO)) {
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change entry is read. A cleared combo gives an empty string, so the
            // query below then looks for tags whose type is "".
            String ftagtype = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
            // Loads the number and name of each tag record that is enabled and has the chosen
            // type; these become the radio buttons.
            DynamicObject[] tagDoArr = BusinessDataServiceHelper.load(
                    "ids_mark_outlier_tag",
                    "number,name",
                    new QFilter("status", "=", YesNoEnum.YES.getKeyStr())
                            .and("status", "=", YesNoEnum.YES.getKeyStr())
                            .and("type", "=", ftagtype).toArray());

            final Container flex = (Container) this.getControl(KEY_FLEX_TAG);

            // Keys of the buttons added for the previous type. Deleting them first stops buttons
            // from piling up each time the user switches type.
            List<String> existTagKeyList = this.getCache().getAsList(KEY_EXIST_TAG_KEY_LIST, String.class);
            if (existTagKeyList != null && !existTagKeyList.isEmpty()) {
                flex.deleteControls(existTagKeyList.toArray(new String[existTagKeyList.size()]));
            }

            // Every loaded number goes into this list, even when no control is created for it. The
            // list is cached at the end and replaces the old one, and an empty list is stored when
            // no tags match.
            List<String> tagKeyList = new ArrayList<>();
            if (tagDoArr != null && tagDoArr.length > 0) {
                for (DynamicObject tagDo : tagDoArr) {
                    String key = tagDo.getString("number");
                    String tagName = tagDo.getString("name");

                    // 添加key到缓存集合（后续页面切换）
                    tagKeyList.add(key);

                    // 在视图中获取控件
                    Control control = getView().getControl(key);
                    // A control is created only when the view has no control with this number yet.
                    if (control == null) {
                        // 标签单选
                        FieldAp fieldAp = createFieldAp(key, new LocaleString(tagName));
                        fieldAp.setHeight(new LocaleString("18px"));
                        // 添加控件
                        flex.addControls(Collections.singletonList(fieldAp.createControl()));
                    }
                }
            }
            // 记录现有全部标签key到缓存
            this.getCache().put(KEY_EXIST_TAG_KEY_LIST, tagKeyList);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only the OK button is handled; a click on cancel or any other control does nothing in
        // this method beyond the base call.
        final Control ctl = (Control) evt.getSource();
        final String evtKey = ctl.getKey();
        if (StringUtils.equalsIgnoreCase(KEY_BTNOK, evtKey)) {
            // The mark type was put in the cache by afterCreateNewData, because the click event
            // runs after the show parameters have been read.
            String fmarktype = (String) this.getCache().get("fmarktype");

            // 获取单选的标签值
            String ftag = (String) this.getModel().getValue(KEY_RADIOGROUP_TAG);

            // 影响日期范围
            DateRangeEdit dateRangeEdit = (DateRangeEdit) this.getView().getControl(KEY_DATE_RANGE);
            // The date range control keeps its start and end in two separate model fields, so
            // their keys are taken from the control before the values are read.
            String keyStartDate = dateRangeEdit.getStartDateFieldKey();
            String keyEndDate = dateRangeEdit.getEndDateFieldKey();

            Date startDate = (Date) getModel().getValue(keyStartDate);
            Date endDate = (Date) getModel().getValue(keyEndDate);

            // 备注
            String customtag = (String) this.getModel().getValue(KEY_CUSTOM_TAG);

            // 判断标签和备注是否为空
            if (StringUtils.isEmpty(ftag) && StringUtils.isEmpty(customtag)) {
                // Either a tag or a remark is enough, so a remark-only mark passes and leaves ftag
                // empty.
                this.getView().showTipNotification("标签与备注至少选择一项进行填写");
                return;
            }

            String ftagname = null;
            String ftagtype = null;
            if (StringUtils.isNotEmpty(ftag)) {
                // The tag is reloaded by number to catch a delete or disable made after the dialog
                // opened, and to read its stored name and type.
                DynamicObject tagDo = BusinessDataServiceHelper.loadSingle(
                        "ids_mark_outlier_tag",
                        "type,name,status,allowtimeconfig",
                        new QFilter("number", "=", ftag).toArray());
                if (tagDo == null) {
                    String msg = ResManager.loadKDString("数据标签【%s】已被删除，保存失败",
                            "MarkOutlierTagDlgFormPlugin_4", "ai-ids-plugin", new Object[]{});
                    // The message template has a %s slot that is filled with the tag number before
                    // it is shown.
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(),
                            String.format(msg, ftag), BaseResult.FAIL);
                    return;
                }

                if (!tagDo.getBoolean("status")) {
                    String msg = ResManager.loadKDString("数据标签【%s】已被禁用，保存失败",
                            "MarkOutlierTagDlgFormPlugin_3", "ai-ids-plugin", new Object[]{});
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(),
                            String.format(msg, ftag), BaseResult.FAIL);
                    return;
                }

                ftagname = tagDo.getString("name");
                ftagtype = tagDo.getString("type");
            }

            // 非单据标注，影响日期范围必填
            if (!StringUtils.equalsIgnoreCase(fmarktype, MarkTypeEnum.BILL.getId())
                    && (startDate == null || endDate == null)) {
                // Both dates are required unless the mark type is bill. For a bill mark they may
                // be null, and then fstartdate and fenddate stay null in the result.
                this.getView().showTipNotification("影响日期范围不能为空");
                return;
            }

            String fstartdate = null;
            if (startDate != null) {
                fstartdate = KDDateFormatUtils.getDateFormat().format(startDate);
            }

            String fenddate = null;
            if (endDate != null) {
                // The end date is compared with the current moment, so any end date later than now
                // is rejected.
                if (endDate.after(new Date())) {
                    String msg = ResManager.loadKDString("结束日期不能晚于当前日期",
                            "MarkOutlierTagDlgFormPlugin_5", "ai-ids-plugin", new Object[]{});
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(), msg,
                            BaseResult.FAIL);
                    return;
                }
                // Dates leave the dialog as strings in the KDDateFormatUtils format, not as Date
                // objects.
                fenddate = KDDateFormatUtils.getDateFormat().format(endDate);
            }

            // The parent reads these keys from the string returned on close. The status key is
            // always set to true.
            JSONObject saveMarkResult = new JSONObject();
            saveMarkResult.put("ftag", ftag);
            saveMarkResult.put("fcustomTag", customtag);
            saveMarkResult.put("fstartdate", fstartdate);
            saveMarkResult.put("fenddate", fenddate);
            saveMarkResult.put("status", Boolean.TRUE);
            saveMarkResult.put("fmarktype", fmarktype);
            // The tag type is taken from the tag record loaded above, or from the combo when no tag is chosen.
            saveMarkResult.put("ftagtype", ftagtype != null ? ftagtype : this.getModel().getValue(KEY_TAG_TYPE_COMBO));

            // 权重
            saveMarkResult.put("fweight", this.getModel().getValue(KEY_FWEIGHT));

            //标签名称
            saveMarkResult.put("ftagname", ftagname);

            // The result is kept as a JSON string in the cache; close() below leads to
            // beforeClosed, which hands it to the parent.
            String saveResult = JSON.toJSONString(saveMarkResult);
            this.getCache().put(KEY_SAVE_MARK_RESULT, saveResult);
            this.getView().close();
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RequestContext rc = RequestContext.get();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String subServiceId = (String) formShowParameter.getCustomParam("subServiceId");
        // The weight field stays visible only when the ENABLE_MARK_WEIGHT model-result parameter
        // is true for the current org and the sub service passed in by the caller.
        boolean enableMarkFweight = commonService().getBooleanValue(rc.getOrgId(), subServiceId,
                SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(), AppConfigParameterEnum.ENABLE_MARK_WEIGHT.getId());
        if (!enableMarkFweight) {
            this.getView().setVisible(false, KEY_FWEIGHT);
        }

        String fmarktype = (String) formShowParameter.getCustomParam("fmarktype");
        // The mark type is cached so that the OK click can tell bill marks from other marks.
        this.getCache().put("fmarktype", fmarktype);

        // Fills the combo and returns its first item, which decides which tags are offered at
        // first. For example, an item mark type gives "finvorgid".
        String outlierTagType = this.initTagTypeCombo(fmarktype);

        // 单据标注时，维度标注 字段控制
        if (StringUtils.equalsIgnoreCase(fmarktype, MarkTypeEnum.BILL.getId())) {
            // Bill marks have a single tag type, no weight and no date range. This matches the
            // click check, which skips the date requirement for bill marks.
            this.getView().setEnable(false, KEY_TAG_TYPE_COMBO);
            this.getView().setVisible(false, KEY_FWEIGHT);
            this.getView().setVisible(false, KEY_DATE_RANGE);
        }

        // 获取是否标注过，标签，备注
        int isMark = formShowParameter.getCustomParam("isMark") != null
                ? (int) formShowParameter.getCustomParam("isMark") : YesNoEnum.NO.getKey();
        // When isMark is absent it defaults to NO. When it is present, the cast to int needs the
        // parameter to be an Integer.
        String ftag = (String) formShowParameter.getCustomParam("ftag");
        String fcustomTag = (String) formShowParameter.getCustomParam("fcustomTag");

        // 清除前后的","
        ftag = StrUtils.trimSplitChar(ftag);
        // 清除前后的","
        fcustomTag = StrUtils.trimSplitChar(fcustomTag);

        // Same enabled-and-type query as in propertyChanged, but for the default type chosen by
        // initTagTypeCombo.
        DynamicObject[] tagDoArr = BusinessDataServiceHelper.load(
                "ids_mark_outlier_tag",
                "number,name",
                new QFilter("status", "=", YesNoEnum.YES.getKeyStr())
                        .and("status", "=", YesNoEnum.YES.getKeyStr())
                        .and("type", "=", outlierTagType).toArray());

        List<String> tagKeyList = new ArrayList<>();
        // Restoring the earlier tag and remark happens inside this block, so when the default type
        // has no enabled tags, neither value is put back.
        if (tagDoArr != null && tagDoArr.length > 0) {
            for (DynamicObject tagDo : tagDoArr) {
                String key = tagDo.getString("number");
                String name = tagDo.getString("name");

                // 添加key到缓存集合（后续页面切换）
                tagKeyList.add(key);

                // 在视图中获取控件
                final Container flex = (Container) this.getControl(KEY_FLEX_TAG);
                Control control = this.getView().getControl(key);
                if (control == null) {
                    // 标签单选
                    FieldAp fieldAp = createFieldAp(key, new LocaleString(name));
                    fieldAp.setHeight(new LocaleString("18px"));
                    // 添加控件
                    flex.addControls(Collections.singletonList(fieldAp.createControl()));
                }
            }

            // 是否已标注
            if (isMark == YesNoEnum.YES.getKey()) {
                // 回显标签
                if (StringUtils.isNotEmpty(ftag)) {
                    // The earlier tag is set on the radio group before its record is checked. A
                    // disabled or deleted tag still gets selected, and the user only sees a
                    // warning.
                    this.getModel().setValue(KEY_RADIOGROUP_TAG, ftag);
                    DynamicObject tagDo = BusinessDataServiceHelper.loadSingle(
                            "ids_mark_outlier_tag",
                            "allowtimeconfig,status",
                            new QFilter("number", "=", ftag).toArray());
                    if (tagDo != null) {
                        // Here the status is compared as a string with NO's key string, unlike
                        // click, which reads it as a boolean.
                        if (StringUtils.equalsIgnoreCase(tagDo.getString("status"),
                                YesNoEnum.NO.getKeyStr())) {
                            String tip = ResManager.loadKDString("数据标签【%s】已被禁用，不能正常回显",
                                    "MarkOutlierTagDlgFormPlugin_1", "ai-ids-plugin", new Object[]{});
                            this.getView().showTipNotification(String.format(tip, ftag));
                        }
                    } else {
                        String tip = ResManager.loadKDString("数据标签【%s】已被删除，不能正常回显",
                                "MarkOutlierTagDlgFormPlugin_0", "ai-ids-plugin", new Object[]{});
                        this.getView().showTipNotification(String.format(tip, ftag));
                    }
                }

                // 回显备注
                this.getModel().setValue(KEY_CUSTOM_TAG, fcustomTag);
            }
        }
        // Cached so that the first change of the combo can delete the buttons added here.
        this.getCache().put(KEY_EXIST_TAG_KEY_LIST, tagKeyList);
    }

    /**
     * 标签类别下拉列表初始化
     *
     * @param markType 标注类型
     * @return String 默认标签类别
     */
    private String initTagTypeCombo(String markType) {
        // An empty or item mark type gives the five dimension types, and a bill type gives the
        // single bill type. Any other value leaves the array empty, so the combo has no items and
        // both the default and the return value are null.
        String defaultTagType = null;
        ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_TAG_TYPE_COMBO);
        JSONArray itemJa = new JSONArray();
        if (StringUtils.isEmpty(markType) || StringUtils.equalsIgnoreCase(markType, MarkTypeEnum.ITEM.getId())) {
            // 维度标签
            itemJa = JSONArray.parseArray(MarkOutlierTagDlgFormPlugin.TAGTYPE_ITEM_LIST);
        } else if (StringUtils.equalsIgnoreCase(markType, MarkTypeEnum.BILL.getId())) {
            // 单据标签
            itemJa = JSONArray.parseArray(MarkOutlierTagDlgFormPlugin.TAGTYPE_BILL_LIST);
        }

        final int len = itemJa.size();
        final List<ComboItem> data = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            JSONObject jo = itemJa.getJSONObject(i);
            String key = jo.getString("id");
            LocaleString comboItemText = new LocaleString(jo.getString("name"));
            ComboItem comboItem = new ComboItem(comboItemText, key);
            // The first item becomes the default tag type; with TAGTYPE_ITEM_LIST that is
            // "finvorgid".
            if (i == 0) {
                defaultTagType = key;
            }
            data.add(comboItem);

        }
        comboEdit.setComboItems(data);
        // Setting the combo value here happens during afterCreateNewData, before any radio buttons
        // exist.
        this.getModel().setValue(KEY_TAG_TYPE_COMBO, defaultTagType);
        return defaultTagType;
    }

    /**
     * 创建标签单选按钮
     *
     * @param key  FieldApName
     * @param name fieldName
     * @return 标签单选按钮布局
     */
    private FieldAp createFieldAp(String key, LocaleString name) {
        // The layout and the radio field both use the tag number as id, key and item value, and
        // all of them join the radiogrouptag group. Picking a button therefore sets the group
        // value to that number, which click reads as ftag.
        final FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(name);
        fieldAp.setFireUpdEvt(true);
        final RadioField radioField = new RadioField();
        radioField.setId(key);
        radioField.setKey(key);
        radioField.setName(name);
        radioField.setGroup(KEY_RADIOGROUP_TAG);
        radioField.setItems(key);
        fieldAp.setField(radioField);
        fieldAp.setWidth(new LocaleString("100px"));
        return fieldAp;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns whatever result the OK click cached. If OK never got that far, nothing has been
        // stored under that key.
        this.getView().returnDataToParent(this.getCache().get(KEY_SAVE_MARK_RESULT));
    }
}
