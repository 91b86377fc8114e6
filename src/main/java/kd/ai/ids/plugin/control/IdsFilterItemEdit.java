/*
 * Acts as a multi-value basedata field for one filter label whose values come from
 * FilterItemProvider instead of a stored entity. The owning form hands in the label, service,
 * model, label-chain and scheme settings and the page cache through the setters. The first call
 * that needs data builds a single provider from them. The field then serves a quick lookup list,
 * typed input by id or number, and a modal list picker. In each case the chosen value is written
 * to the client, and the chosen ids are stored in the page cache for this label.
 */
package kd.ai.ids.plugin.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.query.label.LabelItem;
import kd.ai.ids.plugin.tool.VirtualEntityTools;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.param.ShowColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;

/**
 * 标签值选项F7。
 */
public class IdsFilterItemEdit extends MulBasedataEdit {

    /** 虚拟单据实体类型。 */
    private final EntityType entityType = VirtualEntityTools.createEntityType();

    /** 标签。 */
    private LabelItem label;

    /** 所属子服务。 */
    private String subServiceId;

    /** 所属模型类型。 */
    private String modelTypeId;

    /** 是否可多选。 */
    private boolean multiSelect;

    /** 页面缓存。 */
    private IdsPageCache pageCache;

    /** 前置标签id。 */
    private List<String> prevLabelId;

    /** 当前层级的所有标签id。 */
    private List<String> allLabelId;

    /** 该条件的业务类型 */
    private String bizType;

    /** 用于物料销售分析的方案编号 */
    private String fschemeNumber;

    /** 用于物料销售分析的维度类型 */
    private String fdimtype;

    /** 用于物料销售分析的物料分组 */
    private List<String> fdim1levelList;

    /** 后台数据提供者。 */
    private FilterItemProvider filterItemProvider = null;

    /**
     * 设置标签对象。
     *
     * @param label 标签对象。
     */
    public void setLabel(LabelItem label) {
        this.label = label;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public void setModelTypeId(String modelTypeId) {
        this.modelTypeId = modelTypeId;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setPrevLabelId(List<String> prevLabelId) {
        this.prevLabelId = prevLabelId;
    }

    public List<String> getAllLabelId() {
        return allLabelId;
    }

    public void setAllLabelId(List<String> allLabelId) {
        this.allLabelId = allLabelId;
    }

    /**
     * 设置页面缓存。
     *
     * @param pageCache 页面缓存。
     */
    public void setPageCache(IdsPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public void setFschemeNumber(String fschemeNumber) {
        this.fschemeNumber = fschemeNumber;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    public void setFdim1levelList(List<String> fdim1levelList) {
        this.fdim1levelList = fdim1levelList;
    }

    private FilterItemProvider getFilterItemProvider() {
        // The provider copies the settings when it is created and is then kept. Setters called
        // after the first lookup, click or selection therefore do not reach it.
        if (filterItemProvider == null) {
            filterItemProvider = new FilterItemProvider(entityType, pageCache);
            filterItemProvider.setLabel(label);
            filterItemProvider.setSubServiceId(subServiceId);
            filterItemProvider.setModelTypeId(modelTypeId);
            filterItemProvider.setPrevLabelId(prevLabelId);
            filterItemProvider.setAllLabelId(allLabelId);
            filterItemProvider.setBizType(bizType);
            filterItemProvider.setFschemeNumber(fschemeNumber);
            filterItemProvider.setFdimtype(fdimtype);
            filterItemProvider.setFdim1levelList(fdim1levelList);
        }
        return filterItemProvider;
    }

    @Override
    public void click() {
        // Opens the list form as a modal window of 960 by 580 pixels and passes it the serialized
        // provider. fromJsonString can rebuild a provider from that text that uses the same page
        // cache id.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("ids_listf7");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        fsp.getOpenStyle().setInlineStyleCss(css);
        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        fsp.setCustomParam("multiSelect", String.valueOf(multiSelect));
        fsp.setCustomParam("provider", FilterItemProvider.toJsonString(getFilterItemProvider()));
        CloseCallBack closeCallBack = new CloseCallBack();
        // The callback is bound to this control's key, so the picker's return data reaches
        // closedCallBack below.
        closeCallBack.setControlKey(getKey());
        fsp.setCloseCallBack(closeCallBack);

        getView().showForm(fsp);
    }

    /**
     * 获取选中的number列表。
     *
     * @return 选中的number列表
     */
    public List<String> getSelectedNumberList() {
        // Reads the selection of this field's own label, so label must be set first.
        return getFilterItemProvider().getSelectedNumberList(label.getId());
    }

    @Override
    public void getLookUpList(List<Object> args) {
        // args[1] is taken as the search text. Only the first 10 matches are fetched and next is
        // sent as false, while size still reports the full total.
        String searchKey = (String) args.get(1);
        QueryResult queryResult = getFilterItemProvider().getData(0, 10, searchKey);
        List<Object> queryData = new ArrayList<>();
        for (DynamicObject record : queryResult.getCollection()) {
            // Each row holds id, number and name to match the three columns below, where the id
            // column is hidden.
            queryData.add(new Object[] {record.getString("id"), record.getString("number"), record.getString("name")});
        }
        List<ShowColumn> showColumns = new ArrayList<>();
        showColumns.add(new ShowColumn("id", "id", false));
        showColumns.add(new ShowColumn("number", "编码", 156.0F, true));
        showColumns.add(new ShowColumn("name", "名称", 156.0F, true));
        Map<String, Object> data = new HashMap<>(7);
        data.put("columns", showColumns);
        data.put("data", queryData);
        data.put("next", Boolean.FALSE);
        data.put("k", key);
        data.put("size", queryResult.getDataCount());
        data.put("args", args);
        data.put("r", 0);
        clientViewProxy.invokeControlMethod(key, "setLookUpListValue", new Object[] {data});
    }

    @Override
    public void setItemByIdFromClient(List<Object> args) {
        // Nothing happens without a non-blank first argument, or when the provider finds no record
        // for it. Because getDataById also accepts numbers, a number works here too.
        if (args == null || !StringUtils.isNotBlank(args.get(0))) {
            return;
        }
        String id = String.valueOf(args.get(0));
        DynamicObject record = getFilterItemProvider().getDataById(id);
        if (record == null) {
            return;
        }
        // A multi-select field takes a list of value arrays and a single-select field a single
        // array; the name fills both display slots.
        if (multiSelect) {
            List<Object[]> returnValues = new ArrayList<>();
            returnValues.add(new Object[] {id, record.getString("name"), record.getString("name")});
            clientViewProxy.setFieldProperty(getKey(), "v", returnValues);
        } else {
            Object[] returnValue = new Object[] {id, record.getString("name"), record.getString("name")};
            clientViewProxy.setFieldProperty(getKey(), "v", returnValue);
        }

        // The id as received from the client, not the resolved record id, is stored as the only
        // selection.
        getFilterItemProvider().setSelectedIdList(Collections.singletonList(id));
    }

    @Override
    public void setItemByNumber(String number, int rowKey) {
        if (number == null) {
            return;
        }

        // Input is split on commas, semicolons and full-width semicolons. Example: "M01,M02;M03"
        // gives three entries, and each is then resolved as an id or a number.
        String[] numberArr = number.split("[,;；]");
        List<Object> numberList = new ArrayList<>();
        Collections.addAll(numberList, numberArr);

        List<Object[]> returnValues = new ArrayList<>();
        List<String> selectedIdList = new ArrayList<>();
        DynamicObjectCollection recordList = getFilterItemProvider().getDataByIdList(numberList);
        for (DynamicObject record : recordList) {
            String pkId = String.valueOf(record.getPkValue());
            // Two entries that resolve to the same record, such as its id and its number, add it
            // only once.
            if (selectedIdList.contains(pkId)) {
                continue;
            }
            selectedIdList.add(pkId);
            returnValues.add(new Object[] {pkId, record.getString("name"), record.getString("name")});
        }

        if (multiSelect) {
            clientViewProxy.setFieldProperty(getKey(), "v", returnValues);
        } else {
            // A single-select field keeps only the first match, and it sends an empty array when
            // nothing matched.
            Object[] returnValue = returnValues.isEmpty() ? new Object[0] : returnValues.get(0);
            clientViewProxy.setFieldProperty(getKey(), "v", returnValue);
        }

        // Entries that match no record are dropped, so the stored selection holds only resolved
        // record ids.
        getFilterItemProvider().setSelectedIdList(selectedIdList);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only a row collection counts as a choice. Any other return data, null included, leaves
        // the field unchanged.
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        // Stops when the rows are null, or when they are empty without the clear flag. An empty
        // collection with the clear flag goes on and clears both the value and the stored
        // selection.
        if (rows == null || rows.isEmpty() && !rows.isClearFlag()) {
            return;
        }

        List<String> selectedIdList = new ArrayList<>();
        if (multiSelect) {
            List<Object[]> returnValues = new ArrayList<>();
            for (ListSelectedRow lsr : rows) {
                // Each row's bill number serves as the value id and is also saved as a selected
                // id.
                selectedIdList.add(lsr.getBillNo());
                returnValues.add(new Object[] {lsr.getBillNo(), lsr.getName(), lsr.getName()});
            }
            clientViewProxy.setFieldProperty(getKey(), "v", returnValues);
        } else if (rows.isEmpty()) {
            clientViewProxy.setFieldProperty(getKey(), "v", new ArrayList<>());
        } else {
            ListSelectedRow lsr = rows.get(0);
            selectedIdList.add(lsr.getBillNo());
            Object[] returnValue = new Object[] {lsr.getBillNo(), lsr.getName(), lsr.getName()};
            clientViewProxy.setFieldProperty(getKey(), "v", returnValue);
        }

        // After storing the selection, this path also calls saveChanges on the page cache, which
        // the typed-input paths above do not do.
        getFilterItemProvider().setSelectedIdList(selectedIdList);
        getFilterItemProvider().saveChanges();
    }
}
