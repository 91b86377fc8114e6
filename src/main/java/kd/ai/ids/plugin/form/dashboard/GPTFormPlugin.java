/*
 * Runs a chat panel in which the user's questions go to a GPT service and each answer is added as
 * a row of a card entry; an answer is either text or an SQL result shown as embedded table and
 * chart views, with an optional insight text. Each event is a separate server call, so all running
 * state is kept as strings in the page cache: session id, current request id, answer row index,
 * stop flag, generate mode, and JSON maps of valid answers and request start times. sendMsg adds
 * the question row, sendUserMessage2GPT posts it, and a client callback then makes clientCallBack
 * poll taskResponse every 500 ms until it gets a result, an error or a 30-second timeout;
 * showAnswerMsgInEntity writes the answer row. Insight fetching and PPT creation are polled
 * through the same callback mechanism under other action names. enterCreateEditStatus fills a
 * second, selection card entry from the valid answers, and generateDashboardOrPPT turns the
 * selected rows into a dashboard or a PPT download.
 */
package kd.ai.ids.plugin.form.dashboard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.Dashboard;
import kd.ai.ids.core.entity.model.DashboardInfo;
import kd.ai.ids.core.entity.model.gpt.ChatContent;
import kd.ai.ids.core.entity.model.gpt.ChatContentListResponseData;
import kd.ai.ids.core.entity.model.gpt.InsightResponseData;
import kd.ai.ids.core.entity.model.gpt.SqlChart;
import kd.ai.ids.core.entity.model.gpt.SqlTable;
import kd.ai.ids.core.entity.model.gpt.TaskResponseData;
import kd.ai.ids.core.entity.model.gpt.TaskResponseSql;
import kd.ai.ids.core.entity.model.gpt.TaskResponseText;
import kd.ai.ids.core.enumtype.ChatTypeEnum;
import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.enumtype.DashboardTypeEnum;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.ExecuteStatusEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.MsgErrorcodeEnum;
import kd.ai.ids.core.enumtype.gpt.DataChartTypeEnum;
import kd.ai.ids.core.enumtype.gpt.GPTGenerateTypeEnum;
import kd.ai.ids.core.enumtype.gpt.MsgDataTypeEnum;
import kd.ai.ids.core.enumtype.gpt.SqlExecuteStatusEnum;
import kd.ai.ids.core.query.clientproxy.gpt.ChatContentListQuery;
import kd.ai.ids.core.query.clientproxy.gpt.Content;
import kd.ai.ids.core.query.clientproxy.gpt.CreateDashboardQuery;
import kd.ai.ids.core.query.clientproxy.gpt.CreatePPTQuery;
import kd.ai.ids.core.query.clientproxy.gpt.GetPPTStatusQuery;
import kd.ai.ids.core.query.clientproxy.gpt.GptInsightDataQuery;
import kd.ai.ids.core.query.clientproxy.gpt.ServiceParam;
import kd.ai.ids.core.query.clientproxy.gpt.TaskResponseQuery;
import kd.ai.ids.core.query.clientproxy.gpt.UserMessageQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.CustomBaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.service.KDDateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 问数浮层/模态等插件
 */
public class GPTFormPlugin extends BaseFormPlugin implements SelectRowsEventListener {
    /**
     * Used both as a Donothing operation key handled in afterDoOperation and as the client
     * callback name posted to the parent view.
     */
    private static final String KEY_HIDE_GPT = "hidegpt";
    private static final String KEY_TABLEVIEW = "tableview";
    private static final String KEY_CHARTVIEW = "chartview";
    private static final String KEY_INLINEVIEW = "inlineview";
    private static final String KEY_INSIGHT = "insight";
    private static final String KEY_CREATE_DASHBOARD = "createdashboard";
    private static final String KEY_CREATE_PPT = "createppt";
    private static final String KEY_SEND_MSG = "sendmsg";
    private static final String KEY_STOP_GENERATE = "stopgenerate";
    private static final String KEY_FEEDBACK = "feedback";
    private static final String KEY_SELECT_ALL = "selectall";
    private static final String KEY_RESET = "reset";
    private static final String KEY_RETRY_SEND_MSG = "retrysendmsg";
    private static final String KEY_EDIT_MSG = "editmsg";

    private static final String KEY_BARITEM_DASHBOARD = "baritemdashboard";
    private static final String KEY_BARITEM_PPT = "baritemppt";

    private static final String KEY_BTN_GENERATE = "btngenerate";
    private static final String KEY_BTN_CANCEL = "btncancel";

    private static final String KEY_LABELAP_SELECT_COUNT = "labelapselectcount";

    private static final String KEY_FLEX_CHAT = "flexchat";
    private static final String KEY_FLEX_BOTTOM = "flexbottom";
    private static final String KEY_FLEX_CHAT_CARD = "flexchatcard";

    private static final String KEY_FLEX_INSIGHT = "flexinsight";
    private static final String KEY_LABEL_FEEDBACK = "labelfeedback";

    private static final String KEY_TITLE = "title";
    /**
     * Names of the client callbacks that drive polling; clientCallBack compares them
     * case-insensitively, and each poll schedules itself again with a 500 ms delay while the work
     * is still running.
     */
    private static final String KEY_ACTION_WAIT_TASK_RESPONSE = "TaskResponse";
    private static final String KEY_ACTION_WAIT_GPT_INSIGHT_DATA = "GptInsightData";
    private static final String KEY_ACTION_WAIT_CREATE_PPT = "CreatePPT";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_ENTRYENTITY_SELECT = "entryentityselect";
    private static final String KEY_MSG = "msg";
    private static final String KEY_NEWCHAT = "newchat";
    private static final String KEY_IMAGEAP_GPTLOGO = "imageapgptlogo";
    private static final String KEY_IMAGEAP_NEWCHAT = "imageapnewchat";
    private static final String KEY_VECTORAP_SEND_MSG = "vectorapsendmsg";
    private static final String KEY_FLEX_STOP_GENERATE = "flexstopgenerate";
    private static final String KEY_CUSTOM_CONTROL_GPTINPUT = "gptinput";
    private static final String KEY_KEY_UP = "keyUp";
    private static final String KEY_SUBMIT_VALUE = "submitValue";
    private static final String KEY_LABEL_CURR_COUNT = "labelcurrcount";
    private static final String KEY_LABEL_GEN_TYPE = "labelgentype";
    private static final String KEY_IMAGEAP_MSG_LOADING = "imageapmsgloading";
    private static final String KEY_CUSTOM_CONTROL_EMBED_SUPERSET_TABLE = "embedsuperset_table";
    private static final String KEY_CUSTOM_CONTROL_EMBED_SUPERSET_CHART = "embedsuperset_chart";

    /**
     * Keys into the page cache. Values are stored as strings, and maps are stored as JSON, so
     * every getter below parses them back on each read.
     */
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_REQUEST_ID = "requestId";
    private static final String KEY_LAST_MSG = "lastMsg";

    /**
     * Holds the chat-entry row of the answer currently being filled. A value of 0 means there is
     * no such row yet, and the next task poll then creates a new one.
     */
    private static final String KEY_CURR_ANSWER_MSG_INDEX = "currMsgIndex";
    private static final String KEY_CURR_TASK_RESPONSE_DATA = "currTaskResponseData";
    private static final String KEY_NEED_STOP_GENERATE = "isStopGenerate";
    /**
     * Maps a request id to the ChatContent of an answer that produced table or chart data. Only
     * these answers are offered when a dashboard or PPT is being built.
     */
    private static final String KEY_VALID_MSG_REQUESTID_CHATCONTENT_MAP = "validMsgRequestIdChatContentMap";
    private static final String KEY_CURR_GENERATE_TYPE = "currGenerateType";
    private static final String KEY_LAST_CREATE_DASHBOARD_ID = "lastCreateDashboardId";
    private static final String KEY_DOWNLOAD_REQUEST_ID = "downloadRequestId";
    private static final String KEY_FLEX_GPT_MODAL = "flexgptmodal";
    private static final String KEY_EDIT_CHART = "editchart";
    private static final String KEY_REFRESH_CHART = "refreshchart";
    private static final String KEY_VECTORAP_INSIGHT = "vectorapinsight";
    private static final String KEY_LABELAP_INSIGHT = "labelapinsight";
    /**
     * Maps a request id to the millisecond time at which polling for it started; both pollers
     * compare it with TIMEOUT_MS.
     */
    private static final String KEY_REQUESTID_STARTTIME_MAP = "requestIdStartTimeMap";
    private static final String KEY_FLEX_GENERATE_SELECT = "flexgenerateselect";

    /**
     * A poll gives up when now minus the start time exceeds this value. For example, a start at 10
     * 000 and a poll at 40 001 give 30 001, which counts as a timeout, while a poll at 40 000
     * keeps waiting.
     */
    private static final long TIMEOUT_MS = 30000;
    /**
     * Stored in the inlinedata field when an SQL answer carries no inline rows.
     */
    private static final String EMPTY_INLINE_DATA = "暂无数据";

    private String getSessionId() {
        return this.getCache().get(KEY_SESSION_ID);
    }

    private String getRequestId() {
        return this.getCache().get(KEY_REQUEST_ID);
    }

    private String getLastMsg() {
        return this.getCache().get(KEY_LAST_MSG);
    }

    /**
     * A missing cache value reads as 0, which the task poller takes to mean that no answer row
     * exists yet. A non-numeric string would throw from parseInt.
     */
    private int getCurrAnswerMsgIndex() {
        String s = this.getCache().get(KEY_CURR_ANSWER_MSG_INDEX);
        return StringUtils.isEmpty(s) ? 0 : Integer.parseInt(s);
    }

    private void resetCurrAnswerMsgIndex(int msgIndex) {
        this.getCache().put(KEY_CURR_ANSWER_MSG_INDEX, String.valueOf(msgIndex));
    }

    /**
     * Reads as false unless the cache holds a string that parses to true. The stopgenerate
     * operation sets it, and setSendMsgStatus(true) resets it to false.
     */
    private boolean needStopGenerate() {
        String s = this.getCache().get(KEY_NEED_STOP_GENERATE);
        return StringUtils.isEmpty(s) ? false : Boolean.parseBoolean(s);
    }

    /**
     * Empty outside create mode; otherwise it holds the id of a GPTGenerateTypeEnum value, which
     * decides between the PPT and dashboard branches.
     */
    private String getCurrGenerateType() {
        return this.getCache().get(KEY_CURR_GENERATE_TYPE);
    }

    private String getLastCreateDashboradId() {
        return this.getCache().get(KEY_LAST_CREATE_DASHBOARD_ID);
    }

    private String getDownloadRequestId() {
        return this.getCache().get(KEY_DOWNLOAD_REQUEST_ID);
    }

    /**
     * The cache hands back a generic map of JSON values, so each value is serialised again and
     * parsed into ChatContent. Null values are dropped, and a missing or empty cache entry gives
     * an empty map rather than null.
     */
    private Map<String, ChatContent> getValidMsgRequestIdChatContentMap() {
        Map<String, ChatContent> map = new HashMap<>();
        Map<String, Object> objectMap = (Map<String, Object>) this.getCache().getAsObject(KEY_VALID_MSG_REQUESTID_CHATCONTENT_MAP, Map.class);
        if (MapUtils.isNotEmpty(objectMap)) {
            Set<Map.Entry<String, Object>> entries = objectMap.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                String requestId = entry.getKey();
                Object o = objectMap.get(requestId);
                if (o != null) {
                    ChatContent chatContent = JSONObject.parseObject(JSONObject.toJSONString(o), ChatContent.class);
                    map.put(requestId, chatContent);
                }
            }
        }
        return map;
    }

    /**
     * Returns the msgIndex values of the valid answers in ascending order; for example, entries
     * with msgIndex 5, 1 and 3 give [1, 3, 5]. With no valid answers it returns an empty array.
     * Select all uses only its length.
     */
    private int[] getValidAnswerIndexArr() {
        Map<String, ChatContent> requestIdRowIndexMap = getValidMsgRequestIdChatContentMap();
        if (MapUtils.isNotEmpty(requestIdRowIndexMap)) {
            // 只取msgIndex,并按照msgIndex从小到大排序
            Collection<ChatContent> chatContentList = requestIdRowIndexMap.values();
            List<ChatContent> sortedChatContentList = chatContentList.stream().sorted(Comparator.comparing(ChatContent::getMsgIndex)).collect(Collectors.toList());
            int[] indexArr = new int[sortedChatContentList.size()];
            int i = 0;
            for (Object o : sortedChatContentList) {
                ChatContent chatContent = JSONObject.parseObject(JSONObject.toJSONString(o), ChatContent.class);
                indexArr[i++] = chatContent.getMsgIndex();
            }
            return indexArr;
        } else {
            return new int[]{};
        }
    }

    /**
     * Returns a new, uncached map when nothing is stored yet, so a caller that adds an entry must
     * write the map back, as resetRequestIdStartTime does.
     */
    private Map<String, Long> getRequestIdStartTimeMap() {
        Map<String, Long> map = (Map<String, Long>)this.getCache().getAsObject(KEY_REQUESTID_STARTTIME_MAP, Map.class);
        if (map == null) {
            map = new HashMap<>();
        }
        return map;
    }

    /**
     * Wires the toolbar, the generate and cancel buttons of the create panel, and both selection
     * and row-click listeners on the selection card entry.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{KEY_BTN_GENERATE, KEY_BTN_CANCEL});
        CardEntry selectCardEntry = this.getControl(KEY_ENTRYENTITY_SELECT);
        selectCardEntry.addSelectRowsListener(this);
        selectCardEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                int rowIndex = evt.getRow();

                //未开启生成
                if (StringUtils.isEmpty(getCurrGenerateType())) {
                    // Passing an empty row array to selectRows clears the selection.
                    selectCardEntry.selectRows(new int[0], rowIndex);
                    return;
                }

                int[] selectRows = selectCardEntry.getSelectRows();
                // Shows the number of selected rows, or 0 when getSelectRows returns null.
                GPTFormPlugin.this.setLabelText(KEY_LABELAP_SELECT_COUNT, selectRows != null ? String.valueOf(selectRows.length) : String.valueOf(0));
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String evtKey = ctl.getKey();
        super.click(evt);
        switch (evtKey) {
        case KEY_BTN_GENERATE:
            this.generateDashboardOrPPT();
            break;
        case KEY_BTN_CANCEL:
            this.goChat();
            break;
        default:
            break;
        }
    }

    /**
     * Leaves create mode. The selection and its counter are cleared first, then the chat controls
     * are restored and the generate type is emptied.
     */
    private void goChat() {
        this.clearSelected();
        this.exitCreateEditStatus();
    }

    /**
     * Turns the selected answers into a dashboard or a PPT, depending on the cached generate type.
     * A dashboard is created remotely, saved locally and reported to the parent view in this one
     * request. A PPT is started with a fresh download id, checked once, and then followed by the
     * CreatePPT callback poll.
     */
    private void generateDashboardOrPPT() {
        RequestContext rc = RequestContext.get();
        CardEntry entry = this.getControl(KEY_ENTRYENTITY_SELECT);
        int[] selectRows = entry.getSelectRows();
        // Stops with a tip when no row is selected; neither service is called.
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification("请先选择数据");
            return;
        }

        String currGenerateType = this.getCurrGenerateType();
        if (StringUtils.equalsIgnoreCase(currGenerateType, GPTGenerateTypeEnum.PPT.getId())) {
            //ppt
            String sessionId = this.getSessionId();
            String title = (String)this.getModel().getValue(KEY_TITLE);

            // The download id is cached before the call because the CreatePPT poll, running in
            // later requests, reads it from the cache to query status and fetch the file.
            String downloadRequestId = UUID.randomUUID().toString();
            this.getCache().put(KEY_DOWNLOAD_REQUEST_ID, downloadRequestId);

            List<Content> contentList = getContentList();
            CreatePPTQuery createPPTQuery = new CreatePPTQuery();
            createPPTQuery.setContentList(contentList);
            createPPTQuery.setTenantId(this.getTenantDTO().getTenantId());
            createPPTQuery.setSessionId(sessionId);
            createPPTQuery.setUserId(String.valueOf(rc.getCurrUserId()));
            createPPTQuery.setPptTemplate(null);
            createPPTQuery.setDownloadRequestId(downloadRequestId);
            createPPTQuery.setTitle(title);
            BaseResult baseResult = gptService().createPPT(rc.getOrgId(), createPPTQuery);
            this.getView().showLoading(new LocaleString("生成中..."));

            // Errcode CODE_0 means the PPT job was accepted. The status is read once straight
            // away: FAIL ends the attempt, and any other status starts polling with no delay.
            if (Objects.equals(baseResult.getErrcode(), MsgErrorcodeEnum.CODE_0.getId())) {
                GetPPTStatusQuery getPPTStatusQuery = new GetPPTStatusQuery();
                getPPTStatusQuery.setDownloadRequestId(downloadRequestId);
                BaseResult downloadBaseResult = gptService().getPPTStatus(rc.getOrgId(), getPPTStatusQuery);
                JSONObject dataJo = downloadBaseResult.getDataAsJSONObject();
                int executeStatus = dataJo.getIntValue("executeStatus");
                if (executeStatus == ExecuteStatusEnum.FAIL.getKey()) {
                    this.getView().hideLoading();
                    log.info("创建PPT失败了，downloadRequestId:{}", downloadRequestId);
                    this.getView().showErrorNotification("PPT生成失败，可能是由于某些数据类型不支持");
                } else {
                    this.getView().addClientCallBack(KEY_ACTION_WAIT_CREATE_PPT, 0);
                    log.info("PPT创建中...，downloadRequestId:{}", downloadRequestId);
                }
            } else {
                this.getView().hideLoading();
                this.getView().showErrorNotification(baseResult.getDescriptionCn());
            }
        } else {
            //仪表盘
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // The sub-service id comes from the custom parameters the opener passed in the form
            // show parameters.
            String subServiceId = (String) formShowParameter.getCustomParam("subServiceId");
            String title = (String) this.getModel().getValue(KEY_TITLE);
            Dashboard dashboard = new Dashboard();
            // The id is left null, and the id assigned on save is read back from the save result
            // below.
            dashboard.setId(null);
            dashboard.setSubServiceId(subServiceId);
            dashboard.setFtype(DashboardTypeEnum.GPT.getKey());
            dashboard.setFname(title);
            DashboardInfo dashboardInfo = new DashboardInfo();
            String tenantId = this.getTenantDTO().getTenantId();
            String sessionId = this.getSessionId();
            List<Content> contentList = getContentList();
            CreateDashboardQuery createDashboardQuery = new CreateDashboardQuery();
            createDashboardQuery.setContentList(contentList);
            createDashboardQuery.setTenantId(tenantId);
            createDashboardQuery.setTitle(title);
            createDashboardQuery.setSessionId(sessionId);
            createDashboardQuery.setUserId(String.valueOf(rc.getCurrUserId()));
            BaseResult baseResult = gptService().createDashboard(rc.getOrgId(), createDashboardQuery);
            if (Objects.equals(baseResult.getErrcode(), MsgErrorcodeEnum.CODE_0.getId())) {
                log.info("创建仪表盘成功，sessionId:{}", sessionId);
                JSONObject dataJo = baseResult.getDataAsJSONObject();
                // The remote dashboard id is parsed as a long, so a missing or non-numeric value
                // throws here, before anything is saved.
                dashboardInfo.setSupersetDashboardId(Long.parseLong(dataJo.getString("dashboardId")));
                dashboardInfo.setSupersetDashboardUuid(dataJo.getString("dashboardUUID"));
                dashboard.setFdashboardInfo(JSONObject.toJSONString(dashboardInfo));
                dashboard.setFstatus(EnableEnum.AVAIL.getKey());
                BaseResult saveDashboardBaseResult = this.dashboardService().saveDashboard(rc.getOrgId(), dashboard);
                // Only a success code that also carries data counts as saved; the returned
                // Dashboard replaces the local object so that its new id can be read.
                if (Objects.equals(saveDashboardBaseResult.getErrcode(), BaseResult.SUCCESS) && saveDashboardBaseResult.getData() != null) {
                    // 仪表盘新增成功, 返回dashboard结果
                    dashboard = JSONObject.parseObject(saveDashboardBaseResult.getDataAsJSONString(), Dashboard.class);
                    // The new dashboard id is cached so that both this branch and hideGptForm can
                    // hand it to the parent view.
                    this.getCache().put(KEY_LAST_CREATE_DASHBOARD_ID, String.valueOf(dashboard.getId()));
                    //清空
                    this.clearSelected();
                    this.getModel().setValue(KEY_TITLE, null);

                    // The parent view gets the id in its model field and a hidegpt callback.
                    // sendFormAction pushes these pending parent actions to the client together
                    // with this response.
                    IFormView parentView = getView().getParentView();
                    parentView.getModel().setValue(KEY_LAST_CREATE_DASHBOARD_ID, this.getLastCreateDashboradId());
                    parentView.addClientCallBack(KEY_HIDE_GPT, 0);
                    this.getView().sendFormAction(parentView);
                    this.getView().showSuccessNotification("创建成功");
                } else {
                    this.getView().showTipNotification(saveDashboardBaseResult.getDescriptionCn());
                }
            } else {
                log.info("创建仪表盘失败，sessionId:{}", sessionId);
                this.getView().showErrorNotification(baseResult.getDescriptionCn());
            }
        }
    }

    /**
     * Builds one Content per selected row of the selection entry from the ChatContent JSON that
     * initSelectEntityData stored in the chatcontent field. Content.index carries the request id.
     * A row whose JSON parses to null is skipped, so the list can be shorter than the selection.
     */
    private List<Content> getContentList() {
        List<Content> contentList = new ArrayList<>();
        CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY_SELECT);
        int[] selectRows = cardEntry.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            for (int rowIndex : selectRows) {
                String chatContentStr = (String)this.getModel().getValue("chatcontent", rowIndex);
                ChatContent chatContent = JSONObject.parseObject(chatContentStr, ChatContent.class);
                if (chatContent != null) {
                    Content content = new Content();
                    content.setIndex(chatContent.getIndex());
                    content.setSelectData(chatContent.getHasData());
                    content.setSelectInsight(chatContent.getHasInsight());
                    contentList.add(content);
                }
            }
        }
        return contentList;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        RequestContext rc = RequestContext.get();
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(operateKey, KEY_HIDE_GPT)) {
                this.hideGptForm();
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_NEWCHAT)) {
                // 各种清空准备
                this.newSessionId();//换会话id
                this.getModel().deleteEntryData(KEY_ENTRYENTITY);
                this.getView().setVisible(Boolean.FALSE, KEY_ENTRYENTITY); // 不可见
                this.getModel().deleteEntryData(KEY_ENTRYENTITY_SELECT);
                this.getCache().put(KEY_VALID_MSG_REQUESTID_CHATCONTENT_MAP, "");
                this.exitCreateEditStatus();
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_SEND_MSG)) {
                // Empty input is ignored. Text equal to the last sent message, ignoring case, is
                // refused; for example, "Sales" after "sales" only shows a tip.
                String lastMsg = this.getLastMsg();
                String content = (String) this.getModel().getValue(KEY_MSG);
                if (StringUtils.isEmpty(content)) {
                    return;
                }
                if (StringUtils.equalsIgnoreCase(lastMsg, content)) {
                    this.getView().showTipNotification("重复消息，请修改后再发送");
                    return;
                }
                sendMsg(content);//发消息
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_EDIT_CHART)) {
                CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
                // Opens the explore page of the focused row in a new main tab with navigation
                // hidden. The slice id is the table id or the chart id, depending on the view type
                // stored on that row.
                int focusRow = cardEntry.getEntryState().getFocusRow();

                String tableId = (String) this.getModel().getValue("tableid", focusRow);
                String chartId = (String) this.getModel().getValue("chartid", focusRow);
                String path = "/explore/?slice_id=%s&show_nav=false";
                String viewType = (String) this.getModel().getValue("viewtype", focusRow);
                if (StringUtils.equalsIgnoreCase(viewType, KEY_TABLEVIEW)) {
                    path = String.format(path, tableId);
                } else if (StringUtils.equalsIgnoreCase(viewType, KEY_CHARTVIEW)) {
                    path = String.format(path, chartId);
                }

                // 打开编辑界面
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setCaption("图表编辑");
                formShowParameter.setFormId(IdsFormIdEnum.IDS_EMBED_SUPERSET.getId());
                formShowParameter.setCustomParam("path", path);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(formShowParameter);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_REFRESH_CHART)) {
                // The random field is set to "0" and the row is redrawn now. The callback named
                // "refreshchart->N" then arrives 400 ms later, sets the field to "1" and refills
                // the embedded control; for example, row 2 produces the action "refreshchart->2".
                CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
                int focusRow = cardEntry.getEntryState().getFocusRow();
                this.getModel().setValue("random", "0", focusRow);
                this.getView().updateView(KEY_ENTRYENTITY, focusRow);
                //---填充自定义控件---
                String action = String.format("%s%s%s", KEY_REFRESH_CHART, "->", focusRow);
                this.getView().addClientCallBack(action, 400);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_CREATE_DASHBOARD)) {
                // Create mode needs at least one chat row, otherwise a tip is shown.
                // enterCreateEditStatus still ends with a tip if none of the rows is a valid
                // answer.
                DynamicObjectCollection entity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
                int size = entity.size();
                if (size == 0) {
                    this.getView().showTipNotification("暂无可用的数据，请先向我提问");
                    return;
                }
                this.enterCreateEditStatus(GPTGenerateTypeEnum.DASHBOARD);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_CREATE_PPT)) {
                DynamicObjectCollection entity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
                int size = entity.size();
                if (size == 0) {
                    this.getView().showTipNotification("暂无可用的数据，请先向我提问");
                    return;
                }
                this.enterCreateEditStatus(GPTGenerateTypeEnum.PPT);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_STOP_GENERATE)) {
                // Only sets the flag. The running task poll sees it on its next callback, writes a
                // stopped message into the answer row and unlocks the input.
                this.getCache().put(KEY_NEED_STOP_GENERATE, "true");
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_FEEDBACK)) {
                // Copies the SQL error of the focused row into both the msg field and the custom
                // input control, so the user can send it back as a new question.
                CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
                int focusRow = cardEntry.getEntryState().getFocusRow();
                String content = (String)this.getModel().getValue("sqlerror", focusRow);
                this.getModel().setValue(KEY_MSG, content);
                this.initGptInputControl(content, true);
                this.getView().updateView(KEY_ENTRYENTITY);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_INSIGHT)) {
                // Fetching an insight first calls taskResponse as a flow-control check. A 501
                // result with data marks the row as throttled; otherwise the start time is
                // recorded and insight polling begins with no delay.
                CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
                int focusRow = cardEntry.getEntryState().getFocusRow();
                // The focused row is cached as the current answer index so that updateInsight
                // later writes into the same row.
                this.resetCurrAnswerMsgIndex(focusRow);

                String sessionId = this.getSessionId();
                String requestId = (String)this.getModel().getValue("requestid", focusRow);
                // 流控查询前置
                TaskResponseQuery taskResponseQuery = new TaskResponseQuery();
                taskResponseQuery.setSessionId(sessionId);
                taskResponseQuery.setRequestId(requestId);
                taskResponseQuery.setTenantId(this.getTenantDTO().getTenantId());
                taskResponseQuery.setUserId(String.valueOf(rc.getCurrUserId()));
                BaseResult taskResponseBaseResult = gptService().taskResponse(rc.getOrgId(), taskResponseQuery);
                if (Objects.equals(taskResponseBaseResult.getErrcode(), MsgErrorcodeEnum.CODE_501.getId()) && taskResponseBaseResult.getData() != null) {
                    log.info("洞察流控中，sessionId:{}, requestId:{}", sessionId, requestId);

                    this.getModel().setValue("insightstatus", String.valueOf(MsgErrorcodeEnum.CODE_501.getId()), focusRow);
                    this.getModel().setValue(KEY_INSIGHT, "洞察流控中，请稍后再试", focusRow);
                } else {
                    resetRequestIdStartTime(requestId);
                    this.getView().addClientCallBack(KEY_ACTION_WAIT_GPT_INSIGHT_DATA, 0);
                }
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_SELECT_ALL)) {
                CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY_SELECT);
                // Selects rows 0 to n-1 of the selection entry, where n is the number of cached
                // valid answers; for example, 3 valid answers select rows {0, 1, 2}. Nothing
                // happens when there are none.
                int[] validAnswerIndexArr = this.getValidAnswerIndexArr();
                if (validAnswerIndexArr != null && validAnswerIndexArr.length > 0) {
                    int[] rowIndex = new int[validAnswerIndexArr.length];
                    for (int i = 0; i < validAnswerIndexArr.length; i++) {
                        rowIndex[i] = i;
                    }
                    cardEntry.selectRows(rowIndex, 0);
                }
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_RESET)) {
                this.clearSelected();
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_RETRY_SEND_MSG)) {
                // Retrying resends the cached last message directly, without the duplicate check
                // that the sendmsg branch applies.
                String value = this.getLastMsg();
                this.sendMsg(value);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_TABLEVIEW)) {
                this.showViewType(KEY_TABLEVIEW);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_CHARTVIEW)) {
                this.showViewType(KEY_CHARTVIEW);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_INLINEVIEW)) {
                this.showViewType(KEY_INLINEVIEW);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_EDIT_MSG)) {
                // Puts the question text of the focused row back into the custom input control for
                // editing; the msg field itself is not changed here.
                CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
                int focusRow = cardEntry.getEntryState().getFocusRow();

                String content = (String)this.getModel().getValue("question", focusRow);
                this.initGptInputControl(content, true);
            }
        }
    }

    /**
     * Stores the chosen view on the focused row and redraws it. For the table and chart views, the
     * matching embedded control is then refilled with the standalone explore path; the inline view
     * only changes the field.
     */
    private void showViewType(String viewType) {
        CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
        int focusRow = cardEntry.getEntryState().getFocusRow();
        this.getModel().setValue("viewtype", viewType, focusRow);
        this.getView().updateView(KEY_ENTRYENTITY, focusRow);

        String path = "/explore/?slice_id=%s&standalone=1";
        String requestId = (String)this.getModel().getValue("requestid", focusRow);

        if (StringUtils.equalsIgnoreCase(viewType, KEY_TABLEVIEW)) {
            String tableId = (String)this.getModel().getValue("tableid", focusRow);
            this.showSupersetChart(DataChartTypeEnum.TABLE, requestId, String.format(path, tableId), false);
        } else if (StringUtils.equalsIgnoreCase(viewType, KEY_CHARTVIEW)) {
            String chartId = (String)this.getModel().getValue("chartid", focusRow);
            this.showSupersetChart(DataChartTypeEnum.CHART, requestId, String.format(path, chartId), false);
        }
    }

    /**
     * Records an opResult JSON with status, dashboard id and operate key in this page's cache. It
     * then hides the modal container in the parent view, passes the last created dashboard id to
     * it, and queues the parent's hidegpt callback.
     */
    private void hideGptForm() {
        JSONObject opResult = new JSONObject();
        opResult.put("status", Boolean.TRUE);
        opResult.put("dashboardId", getLastCreateDashboradId());
        opResult.put("opKey", KEY_HIDE_GPT);
        this.getCache().put("opResult", opResult.toJSONString());
        IFormView parentView = getView().getParentView();
        parentView.setVisible(Boolean.FALSE, KEY_FLEX_GPT_MODAL);
        parentView.getModel().setValue(KEY_LAST_CREATE_DASHBOARD_ID, this.getLastCreateDashboradId());
        parentView.addClientCallBack(KEY_HIDE_GPT, 0);
        this.getView().sendFormAction(parentView);
    }

    /**
     * Emptying the generate type is what makes later row clicks in the selection entry deselect
     * everything. The loop shows the card and insight parts and the per-row action controls again
     * for every chat row.
     */
    private void exitCreateEditStatus() {
        this.getCache().put(KEY_CURR_GENERATE_TYPE, "");
        this.getView().setVisible(Boolean.FALSE, KEY_FLEX_GENERATE_SELECT);
        this.getView().setVisible(Boolean.TRUE, KEY_BARITEM_DASHBOARD, KEY_BARITEM_PPT, KEY_FLEX_BOTTOM, KEY_FLEX_CHAT);
        this.getView().setEnable(Boolean.TRUE,KEY_BARITEM_DASHBOARD, KEY_BARITEM_PPT);
        this.setSendMsgStatus(true);
        CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        for (int i = 0; i < entity.size(); i++) {
            cardEntry.setChildVisible(true, i, KEY_FLEX_CHAT_CARD, KEY_FLEX_INSIGHT);
            cardEntry.setChildVisible(true, i, KEY_EDIT_CHART, KEY_REFRESH_CHART, KEY_VECTORAP_INSIGHT, KEY_LABELAP_INSIGHT, KEY_TABLEVIEW, KEY_CHARTVIEW);
        }
    }

    /**
     * Asks the server which answers of the session are still valid and keeps only those whose
     * request id is also in the local valid-answer map, taking msgIndex from the local copy. If
     * the server list is empty, the local map is used as it stands; if the server sends no data at
     * all, the list stays empty and only a tip is shown. On success it fills the selection entry,
     * relabels the title field for the chosen type, caches the generate type and shows the
     * selection panel.
     */
    private void enterCreateEditStatus(GPTGenerateTypeEnum gptGenerateTypeEnum) {
        RequestContext rc = RequestContext.get();
        CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);

        String sessionId = this.getSessionId();
        ChatContentListQuery chatContentListQuery = new ChatContentListQuery();
        chatContentListQuery.setSessionId(sessionId);
        chatContentListQuery.setTenantId(this.getTenantDTO().getTenantId());
        chatContentListQuery.setUserId(String.valueOf(rc.getCurrUserId()));
        BaseResult baseResult = gptService().chatContentList(rc.getOrgId(), chatContentListQuery);
        if (Objects.equals(baseResult.getErrcode(), MsgErrorcodeEnum.CODE_0.getId())) {
            log.info("获取会话中有效的消息内容成功，sessionId:{}", sessionId);
            ChatContentListResponseData chatContentListResponseData = JSONObject.parseObject(baseResult.getDataAsJSONString(), ChatContentListResponseData.class);

            // 10 is only the initial capacity of the list.
            List<ChatContent> chatContentList = new ArrayList<>(10);

            if (chatContentListResponseData != null) {
                List<ChatContent> contentList = chatContentListResponseData.getContentList();
                if (CollectionUtils.isNotEmpty(contentList)) {
                    log.info("ChatContentList has data, validMsgIndex use remote.");

                    Map<String, ChatContent> requestIdChatContentMap = getValidMsgRequestIdChatContentMap();
                    for (ChatContent chatContent : contentList) {
                        String requestId = chatContent.getIndex();
                        if (requestIdChatContentMap != null && requestIdChatContentMap.containsKey(requestId)) {
                            ChatContent localChatContent = requestIdChatContentMap.get(requestId);
                            chatContent.setMsgIndex(localChatContent.getMsgIndex());
                            chatContentList.add(chatContent);
                        }
                    }
                } else {
                    log.info("ChatContentList no data, validMsgIndex use local.");
                    Map<String, ChatContent> requestIdChatContentMap = getValidMsgRequestIdChatContentMap();
                    if (MapUtils.isNotEmpty(requestIdChatContentMap)) {
                        for (ChatContent chatContent : requestIdChatContentMap.values()) {
                            chatContentList.add(chatContent);
                        }
                    }
                }
            }

            if (CollectionUtils.isEmpty(chatContentList)) {
                this.getView().showTipNotification("暂无可用的数据，你可以继续提问");
                return;
            }
            this.initSelectEntityData(chatContentList);
            Map<String, Object> titleMap1 = new HashMap<>();
            titleMap1.put("zh_CN", String.format("%s名称", gptGenerateTypeEnum.getName()));
            Map<String, Object> titleMap2 = new HashMap<>();
            titleMap2.put("caption", titleMap1);
            // updateControlMetadata changes the caption of the title field on the client, so the
            // same field reads as the name of either a dashboard or a PPT.
            this.getView().updateControlMetadata(KEY_TITLE, titleMap2);
            this.getModel().setValue(KEY_TITLE, null);
            this.setLabelText(KEY_LABEL_GEN_TYPE, String.format("快速生成%s", gptGenerateTypeEnum.getName()));
            // The type is cached only after the selection entry has been filled, so a failed
            // lookup leaves the previous mode unchanged.
            this.getCache().put(KEY_CURR_GENERATE_TYPE, gptGenerateTypeEnum.getId());
            this.setLabelText(KEY_LABELAP_SELECT_COUNT, String.valueOf(0));
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_GENERATE_SELECT);
        } else {
            log.info("获取会话中有效的消息内容失败，sessionId:{}", sessionId);
            this.getView().showErrorNotification(baseResult.getDescriptionCn());
        }
    }

    /**
     * Rebuilds the selection entry with one row per ChatContent, in list order. Row i of the
     * selection entry therefore need not equal the msgIndex of its chat row. Each row's view type
     * is read from the chat row at msgIndex, preferring chart over table over inline; for example,
     * a row with both ids gets chartview, and a row with none gets null.
     */
    private void initSelectEntityData(List<ChatContent> chatContentList) {
        if (CollectionUtils.isNotEmpty(chatContentList)) {
            int validMsgSize = chatContentList.size();
            this.getModel().deleteEntryData(KEY_ENTRYENTITY_SELECT);
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY_SELECT, validMsgSize);

            //设置数据源情况
            int selectMsgIndex = 0;
            for (ChatContent chatContent : chatContentList) {
                String selectViewType = null;
                String tableId = (String)this.getModel().getValue("tableid", chatContent.getMsgIndex());
                String chartId = (String)this.getModel().getValue("chartid", chatContent.getMsgIndex());
                String inlineData = (String)this.getModel().getValue("inlinedata", chatContent.getMsgIndex());
                if (StringUtils.isNotEmpty(chartId)) {
                    selectViewType = "chartview";
                } else if (StringUtils.isNotEmpty(tableId)) {
                    selectViewType = "tableview";
                } else if (StringUtils.isNotEmpty(inlineData)) {
                    selectViewType = "inlineview";
                }
                this.getModel().setValue("selectviewtype", selectViewType, selectMsgIndex);
                this.getModel().setValue("selecttitle", chatContent.getTitle(), selectMsgIndex);
                this.getModel().setValue("chatcontent", JSONObject.toJSONString(chatContent), selectMsgIndex);
                selectMsgIndex++;
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_ENTRYENTITY_SELECT);
        }
    }

    /**
     * Deselects only when the selection entry has rows; the count label is reset to 0 in every
     * case.
     */
    private void clearSelected() {
        DynamicObjectCollection entity = this.getModel().getEntryEntity(KEY_ENTRYENTITY_SELECT);
        int size = entity.size();
        CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY_SELECT);
        if (size > 0) {
            cardEntry.selectRows(new int[0], 0);
        }
        this.setLabelText(KEY_LABELAP_SELECT_COUNT, String.valueOf(0));
    }

    /**
     * Builds the insight query from the session, request, current user and tenant, and returns the
     * raw service result; the caller interprets its errcode.
     */
    private BaseResult gptInsightData(String sessionId, String requestId) {
        RequestContext rc = RequestContext.get();
        GptInsightDataQuery gptInsightDataQuery = new GptInsightDataQuery();
        gptInsightDataQuery.setRequestId(requestId);
        gptInsightDataQuery.setSessionId(sessionId);
        gptInsightDataQuery.setUserId(String.valueOf(rc.getCurrUserId()));
        gptInsightDataQuery.setTenantId(this.getTenantDTO().getTenantId());
        BaseResult baseResult = gptService().gptInsightData(rc.getOrgId(), gptInsightDataQuery);
        return baseResult;
    }

    /**
     * The question row must be added before the service call: the first answer poll appends its
     * row at index entry size, which then falls after the question.
     */
    private void sendMsg(String content) {
        this.getView().updateView(KEY_ENTRYENTITY);
        // 1、消息发送按钮以及相关功能按钮状态修改，以及对应文本框清空等
        this.setSendMsgStatus(false);
        // 2、问题显示在问答框中
        showQuestionMsgInEntity(content);
        // 3、记录一下最后发消息的内容
        this.getCache().put(KEY_LAST_MSG, content);
        // 4、开启停止生成按钮
        this.getView().setVisible(Boolean.TRUE, KEY_FLEX_STOP_GENERATE);
        // 5、调用接口发送消息
        sendUserMessage2GPT(content);
    }

    /**
     * Returns a fixed id when CommonUtil.useMock() is true and a random UUID otherwise.
     */
    private String newRequestId() {
        String requestId = "unittestrequestid";
        if (!CommonUtil.useMock()) {
            requestId = UUID.randomUUID().toString();
        }
        return requestId;
    }

    /**
     * The request id is cached before the call because every later poll reads it from there. The
     * custom parameter supersetDashboardId is cast to Integer, and String.valueOf turns a missing
     * value into the text "null". On success the input is cleared, the start time is recorded and
     * polling starts with no delay. A 201 result with data means a duplicate message, and any
     * other result unlocks the input and shows the error.
     */
    private void sendUserMessage2GPT(String content) {
        RequestContext rc = RequestContext.get();
        String sessionId = this.getSessionId();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Integer dashboard_id = (Integer)formShowParameter.getCustomParam("supersetDashboardId");
        String appIdentifier = (String)formShowParameter.getCustomParam("appIdentifier");
        String requestId = newRequestId();
        this.getCache().put(KEY_REQUEST_ID, requestId);
        UserMessageQuery userMessageQuery = new UserMessageQuery();
        userMessageQuery.setPayload(content);
        userMessageQuery.setUserId(String.valueOf(rc.getCurrUserId()));
        userMessageQuery.setService(appIdentifier);
        userMessageQuery.setRequestId(requestId);
        userMessageQuery.setSessionId(sessionId);
        userMessageQuery.setTenantId(this.getTenantDTO().getTenantId());
        ServiceParam serviceParam = new ServiceParam();
        serviceParam.setDashboard_id(String.valueOf(dashboard_id));

        userMessageQuery.setServiceParam(serviceParam);
        BaseResult baseResult = gptService().userMessage(rc.getOrgId(), userMessageQuery);
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            this.getModel().setValue(KEY_MSG, null);
            resetRequestIdStartTime(requestId);
            // The first poll creates a new answer row only if the cached answer index is 0 at this
            // point; each terminal branch of the task poll resets it to 0.
            this.getView().addClientCallBack(KEY_ACTION_WAIT_TASK_RESPONSE, 0); //开始等待获取数据
        } else if (Objects.equals(baseResult.getErrcode(), MsgErrorcodeEnum.CODE_201.getId()) && baseResult.getData() != null) {
            log.info("重复消息，requestId:{}", userMessageQuery.getRequestId());
            this.getView().showTipNotification("重复消息");
            this.getModel().setValue(KEY_MSG, null);
            this.setSendMsgStatus(true);
        } else {
            this.setSendMsgStatus(true);
            this.getView().showErrorNotification(baseResult.getDescriptionCn());
        }
    }

    /**
     * Reads the whole start-time map, sets or overwrites the entry for this request, and writes
     * the map back as JSON; the shown code removes no entries.
     */
    private void resetRequestIdStartTime(String requestId) {
        Map<String, Long> requestIdStartTimeMap = this.getRequestIdStartTimeMap();
        requestIdStartTimeMap.put(requestId,  KDDateUtils.now().getTime());
        this.getCache().put(KEY_REQUESTID_STARTTIME_MAP, JSONObject.toJSONString(requestIdStartTimeMap));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        RequestContext rc = RequestContext.get();
        String action = e.getName();
        if (StringUtils.equalsIgnoreCase(action, KEY_ACTION_WAIT_TASK_RESPONSE)) {
            Integer currMsgIndex = this.getCurrAnswerMsgIndex();
            // Once stop is requested, the next poll writes a stopped message into the current
            // answer row, resets the index and unlocks the input without calling the service.
            if (this.needStopGenerate()) {
                this.getModel().setValue("answer", "生成已停止，你可以继续提问", currMsgIndex);
                this.resetCurrAnswerMsgIndex(0);
                this.setSendMsgStatus(true);
                return;
            }

            // The first poll, with index 0, creates the answer row; later polls reuse the row
            // index that showAnswerMsgInEntity cached on the first one.
            boolean createEntryRow = currMsgIndex <= 0 ? true : false;

            String sessionId = this.getSessionId();
            String requestId = this.getRequestId();
            // 调用控制接口
            TaskResponseQuery taskResponseQuery = new TaskResponseQuery();
            taskResponseQuery.setSessionId(sessionId);
            taskResponseQuery.setRequestId(requestId);
            taskResponseQuery.setTenantId(this.getTenantDTO().getTenantId());
            taskResponseQuery.setUserId(String.valueOf(rc.getCurrUserId()));
            BaseResult baseResult = gptService().taskResponse(rc.getOrgId(), taskResponseQuery);

            // Success with data: the input is unlocked, the answer is written, the index is reset
            // and the task data is cached. If create mode is open, its selection list is rebuilt
            // so that the new answer can be picked.
            if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) && baseResult.getData() != null) {
                log.info("消息处理完成，sessionId:{}, requestId:{}", sessionId, requestId);
                TaskResponseData taskResponseData = JSONObject.parseObject(baseResult.getDataAsJSONString(), TaskResponseData.class);
                this.setSendMsgStatus(true);
                showAnswerMsgInEntity(requestId, MsgErrorcodeEnum.CODE_0.getId(), taskResponseData, null, createEntryRow);
                this.resetCurrAnswerMsgIndex(0);
                this.getCache().put(KEY_CURR_TASK_RESPONSE_DATA, JSONObject.toJSONString(taskResponseData));

                String currGenerateType = this.getCurrGenerateType();
                if (StringUtils.isNotEmpty(currGenerateType)) {
                    this.enterCreateEditStatus(GPTGenerateTypeEnum.fromId(currGenerateType));
                }
            } else if (Objects.equals(baseResult.getErrcode(), MsgErrorcodeEnum.CODE_201.getId()) && baseResult.getData() != null) {
                log.info("消息处理中，sessionId:{}, requestId:{}", sessionId, requestId);
                TaskResponseData taskResponseData = JSONObject.parseObject(baseResult.getDataAsJSONString(), TaskResponseData.class);

                Map<String, Long> requestIdStartTimeMap = this.getRequestIdStartTimeMap();

                Long requestIdStartTime = requestIdStartTimeMap.get(requestId);
                if (requestIdStartTime != null && KDDateUtils.now().getTime() - requestIdStartTime > TIMEOUT_MS) {
                    showAnswerMsgInEntity(requestId, MsgErrorcodeEnum.CODE_408.getId(), taskResponseData, null, createEntryRow);
                    this.setSendMsgStatus(true);
                } else {
                    this.getView().addClientCallBack(KEY_ACTION_WAIT_TASK_RESPONSE, 500);
                    showAnswerMsgInEntity(requestId, MsgErrorcodeEnum.CODE_201.getId(), taskResponseData, null, createEntryRow);
                    this.setSendMsgStatus(false);
                }
            } else if (Objects.equals(baseResult.getErrcode(), MsgErrorcodeEnum.CODE_501.getId()) && baseResult.getData() != null) {
                log.info("消息流控中，sessionId:{}, requestId:{}", sessionId, requestId);
                TaskResponseData taskResponseData = JSONObject.parseObject(baseResult.getDataAsJSONString(), TaskResponseData.class);
                showAnswerMsgInEntity(requestId, MsgErrorcodeEnum.CODE_501.getId(), taskResponseData, null, createEntryRow);
                this.setSendMsgStatus(true);
            } else {
                log.info("服务端错误，sessionId:{}, requestId:{}", sessionId, requestId);
                TaskResponseData taskResponseData = JSONObject.parseObject(baseResult.getDataAsJSONString(), TaskResponseData.class);
                showAnswerMsgInEntity(requestId, MsgErrorcodeEnum.CODE_500.getId(), taskResponseData, baseResult.getDescriptionCn(), createEntryRow);
                this.setSendMsgStatus(true);
            }
        } else if (StringUtils.equalsIgnoreCase(action, KEY_ACTION_WAIT_GPT_INSIGHT_DATA)) {
            // The target row is taken from the current focus on every poll and cached as the
            // answer index for updateInsight.
            CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
            int focusRow = cardEntry.getEntryState().getFocusRow();
            this.resetCurrAnswerMsgIndex(focusRow);

            String sessionId = this.getSessionId();
            String requestId = (String)this.getModel().getValue("requestid", focusRow);
            // 流控查询前置
            TaskResponseQuery taskResponseQuery = new TaskResponseQuery();
            taskResponseQuery.setSessionId(sessionId);
            taskResponseQuery.setRequestId(requestId);
            taskResponseQuery.setTenantId(this.getTenantDTO().getTenantId());
            taskResponseQuery.setUserId(String.valueOf(rc.getCurrUserId()));
            BaseResult taskResponseBaseResult = gptService().taskResponse(rc.getOrgId(), taskResponseQuery);
            // Unlike the first insight check, any 501 result counts as throttled here, with or
            // without data.
            if (Objects.equals(taskResponseBaseResult.getErrcode(), MsgErrorcodeEnum.CODE_501.getId())) {
                log.info("洞察流控中，sessionId:{}, requestId:{}", sessionId, requestId);
                this.getModel().setValue("insightstatus", String.valueOf(MsgErrorcodeEnum.CODE_501.getId()), focusRow);
                this.getModel().setValue(KEY_INSIGHT, "洞察流控中，请稍后再试", focusRow);
            } else {
                BaseResult baseResult = gptInsightData(sessionId, requestId);
                // Insight result: 0 fills the row through updateInsight, and 201 either times out
                // or polls again in 500 ms with a progress text. Any other code writes the error
                // description into the row.
                if (Objects.equals(baseResult.getErrcode(), MsgErrorcodeEnum.CODE_0.getId())) {
                    log.info("洞察成功，sessionId:{}, requestId:{}", sessionId, requestId);
                    this.updateInsight(requestId, baseResult);
                } else if (Objects.equals(baseResult.getErrcode(), MsgErrorcodeEnum.CODE_201.getId())) {
                    log.info("洞察数据中...，sessionId:{}, requestId:{}", sessionId, requestId);
                    Map<String, Long> requestIdStartTimeMap = this.getRequestIdStartTimeMap();
                    Long requestIdStartTime = requestIdStartTimeMap.get(requestId);
                    if (requestIdStartTime != null && KDDateUtils.now().getTime() - requestIdStartTime > TIMEOUT_MS) {
                        log.info("洞察请求超时，sessionId:{}, requestId:{}", sessionId, requestId);
                        this.getModel().setValue("insightstatus", String.valueOf(MsgErrorcodeEnum.CODE_408.getId()), focusRow);
                        this.getModel().setValue(KEY_INSIGHT, "洞察请求超时，请稍后再试", focusRow);
                    } else {
                        this.getModel().setValue("insightstatus", String.valueOf(MsgErrorcodeEnum.CODE_201.getId()), focusRow);
                        this.getModel().setValue(KEY_INSIGHT, "正在为你洞察数据...", focusRow);
                        this.getView().addClientCallBack(KEY_ACTION_WAIT_GPT_INSIGHT_DATA, 500);
                    }
                } else {
                    log.info("洞察失败，sessionId:{}, requestId:{}", sessionId, requestId);
                    this.getModel().setValue("insightstatus", String.valueOf(MsgErrorcodeEnum.CODE_500.getId()), focusRow);
                    this.getModel().setValue(KEY_INSIGHT, String.format("洞察请求错误：%s。请稍后再试", baseResult.getDescriptionCn()), focusRow);
                }
            }
        } else if (StringUtils.equalsIgnoreCase(action, KEY_ACTION_WAIT_CREATE_PPT)) {
            // 获取当前生成结果
            String downloadRequestId = this.getDownloadRequestId();

            GetPPTStatusQuery getPPTStatusQuery = new GetPPTStatusQuery();
            getPPTStatusQuery.setDownloadRequestId(downloadRequestId);
            BaseResult downloadBaseResult = gptService().getPPTStatus(rc.getOrgId(), getPPTStatusQuery);
            JSONObject dataJo = downloadBaseResult.getDataAsJSONObject();
            int executeStatus = dataJo.getIntValue("executeStatus");

            if (executeStatus == ExecuteStatusEnum.SUCCESS.getKey()) {
                String downloadUrl = gptService().getPPTDownloadUrl(rc.getOrgId(), null, downloadRequestId);
                this.getView().download(downloadUrl);
                this.getView().showLoading(new LocaleString("生成中..."), 1500, false);
                this.clearSelected();
                this.getModel().setValue(KEY_TITLE, null);
            } else if (executeStatus == ExecuteStatusEnum.FAIL.getKey()) {
                this.getView().hideLoading();
                log.info("创建PPT失败了，downloadRequestId:{}", downloadRequestId);
                this.getView().showErrorNotification("PPT生成失败，可能是由于某些数据类型不支持");
            } else {
                this.getView().addClientCallBack(KEY_ACTION_WAIT_CREATE_PPT, 500);
                log.info("PPT创建中...，downloadRequestId:{}", downloadRequestId);
            }
        } else if (StringUtils.startsWithIgnoreCase(action, KEY_REFRESH_CHART)) {
            // The row number follows "->" in the action name; for example, "refreshchart->3" gives
            // row 3. Setting random to "1" after the earlier "0" changes the row again before the
            // embedded view is refilled.
            int focusRow = Integer.parseInt(action.split("->")[1]);
            this.getModel().setValue("random", "1", focusRow);
            this.getView().updateView(KEY_ENTRYENTITY, focusRow);

            String requestId = (String)this.getModel().getValue("requestid", focusRow);
            String viewType = (String)this.getModel().getValue("viewtype", focusRow);
            String path = "/explore/?slice_id=%s&standalone=1";

            if (StringUtils.equalsIgnoreCase(viewType, KEY_TABLEVIEW)) {
                String tableId = (String)this.getModel().getValue("tableid", focusRow);
                this.showSupersetChart(DataChartTypeEnum.TABLE, requestId, String.format(path, tableId), false);
            } else if (StringUtils.equalsIgnoreCase(viewType, KEY_CHARTVIEW)) {
                String chartId = (String)this.getModel().getValue("chartid", focusRow);
                this.showSupersetChart(DataChartTypeEnum.CHART, requestId, String.format(path, chartId), false);
            }
        }
    }

    /**
     * Uses the row cached as the answer index. Only a TEXT insight with a non-empty message is
     * applied: it marks the cached ChatContent as having an insight, so a later dashboard or PPT
     * includes it, and writes the text with status 0 into the row. The index is reset to 0 in
     * every case.
     */
    private void updateInsight(String requestId, BaseResult gptInsightDataBaseResult) {
        int msgIndex = this.getCurrAnswerMsgIndex();

        // 映射
        InsightResponseData insightResponseData = JSONObject.parseObject(gptInsightDataBaseResult.getDataAsJSONString(), InsightResponseData.class);

        if (StringUtils.equalsIgnoreCase(insightResponseData.getDataType(), MsgDataTypeEnum.TEXT.getId())) {
            String message = insightResponseData.getText().getMessage();
            if (StringUtils.isNotEmpty(message)) {
                Map<String, ChatContent> validMsgRequestIdChatContentMap = this.getValidMsgRequestIdChatContentMap();
                ChatContent chatContent = validMsgRequestIdChatContentMap.get(requestId);
                if (chatContent != null) {
                    chatContent.setHasInsight(true);
                    validMsgRequestIdChatContentMap.put(requestId, chatContent);
                    this.getCache().put(KEY_VALID_MSG_REQUESTID_CHATCONTENT_MAP, JSONObject.toJSONString(validMsgRequestIdChatContentMap));
                }

                this.getModel().setValue(KEY_INSIGHT, message, msgIndex);
                this.getModel().setValue("insightstatus", MsgErrorcodeEnum.CODE_0.getId(), msgIndex);
                // 刷新问答分录
                this.getView().updateView(KEY_ENTRYENTITY);
            }
        }
        this.resetCurrAnswerMsgIndex(0);
    }

    /**
     * Locks or unlocks the chat while an answer is pending. The per-row action controls of every
     * chat row follow the flag. Unlocking also hides the stop button, clears the stop flag and
     * re-creates the input control empty and focused; locking disables the input and shows the
     * stop button.
     */
    private void setSendMsgStatus(boolean enable) {
        CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        for (int i = 0; i < entity.size(); i++) {
            cardEntry.setChildEnable(enable, i,
                KEY_EDIT_CHART, KEY_REFRESH_CHART,
                KEY_TABLEVIEW, KEY_CHARTVIEW, KEY_LABELAP_INSIGHT, KEY_LABEL_FEEDBACK, KEY_RETRY_SEND_MSG, KEY_EDIT_MSG);
        }

        // 发消息、新对话、其他发消息按钮、输入框都是可以编辑了
        if (enable) {
            this.getView().setEnable(Boolean.TRUE,
                KEY_MSG, KEY_VECTORAP_SEND_MSG, KEY_IMAGEAP_NEWCHAT
            );
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_STOP_GENERATE);
            this.getCache().put(KEY_NEED_STOP_GENERATE, String.valueOf(false)); // 停止请求变更为false
            this.initGptInputControl(null, true); // 自定义问答控件变更
        } else {
            this.getView().setEnable(Boolean.FALSE,
                KEY_MSG, KEY_VECTORAP_SEND_MSG, KEY_IMAGEAP_NEWCHAT
            );
            this.initGptInputControl(null, false); // 自定义问答控件变更
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_STOP_GENERATE);
        }
    }

    /**
     * Writes one answer row. With createEntryRow, a row is appended at index entry size and that
     * index is cached for later polls; otherwise the cached index is used. The request id, status
     * and type are always set. For status 0 the content depends on the data type, while statuses
     * 501, 408 and 500 write a message and reset the index.
     */
    private void showAnswerMsgInEntity(String requestId, int msgStatus, TaskResponseData taskResponseData, String errMsg, boolean createEntryRow) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        int size = entity.size();
        this.getView().setVisible(Boolean.TRUE, KEY_ENTRYENTITY);
        Map<String, ChatContent> validMsgRequestIdChatContentMap = getValidMsgRequestIdChatContentMap();
        if (validMsgRequestIdChatContentMap == null) {
            validMsgRequestIdChatContentMap = new HashMap<>();
        }
        int currMsgIndex = this.getCurrAnswerMsgIndex();
        int msgIndex = currMsgIndex;
        if (createEntryRow) {
             // 新建行
            msgIndex = size;
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, 1);
            this.resetCurrAnswerMsgIndex(msgIndex);
        }
        // entry赋值
        this.getModel().setValue("msgindex", String.valueOf(msgIndex), msgIndex);
        this.getModel().setValue("msgstatus", msgStatus, msgIndex);
        this.getModel().setValue("type", ChatTypeEnum.A.getId(), msgIndex);
        this.getModel().setValue("requestid", requestId, msgIndex);

        // Only status 0 rewrites the valid-answer cache; in that branch only an SQL success with a
        // table or chart id adds an entry.
        if (msgStatus == MsgErrorcodeEnum.CODE_0.getId()) {
            this.getModel().setValue("msgdatatype", taskResponseData.getDataType(), msgIndex);
            if (StringUtils.equalsIgnoreCase(taskResponseData.getDataType(), MsgDataTypeEnum.SQL.getId())) {

                TaskResponseSql sql = taskResponseData.getSql();

                String gptContent = sql.getGptContent();
                String executeStatus = sql.getExecuteStatus();
                this.getModel().setValue("sqlexecutestatus", executeStatus, msgIndex);

                if (StringUtils.equalsIgnoreCase(executeStatus, SqlExecuteStatusEnum.SUCCESS.getId())) {
                    // 成功
                    String sqlDataType = sql.getDataType(); // chart/table/
                    SqlTable table = sql.getTable();
                    SqlChart chart = sql.getChart();
                    String tableId = null;
                    String tableTitle = null;
                    if (table != null) {
                        tableId = table.getId();
                        tableTitle = table.getTitle();
                    }
                    String chartId = null;
                    String chartTitle = null;
                    if (chart != null) {
                        chartId = chart.getId();
                        chartTitle = chart.getTitle();
                    }

                    // The table title is preferred; for example, an empty table title with chart
                    // title "Revenue" gives msgTitle "Revenue".
                    String msgTitle = StringUtils.isEmpty(tableTitle) ? chartTitle : tableTitle;
                    String insight = sql.getInsight();
                    // Null or empty inline data becomes the placeholder text; anything else is
                    // stored as pretty-printed JSON.
                    String inlineData = sql.getInlineData() == null || sql.getInlineData().isEmpty() ? EMPTY_INLINE_DATA : JSONObject.toJSONString(sql.getInlineData(), true);

                    // 洞察状态为空时设置默认状态
                    String insightStatus = (String)this.getModel().getValue("insightstatus", msgIndex);
                    if (StringUtils.isEmpty(insightStatus)) {
                        insightStatus = String.valueOf(MsgErrorcodeEnum.CODE__1.getId());
                    }

                    this.getModel().setValue("tableid", tableId, msgIndex);
                    this.getModel().setValue("chartid", chartId, msgIndex);
                    this.getModel().setValue("msgtitle", msgTitle, msgIndex);
                    this.getModel().setValue("sqldatatype", sqlDataType, msgIndex);
                    this.getModel().setValue("inlinedata", inlineData, msgIndex);
                    this.getModel().setValue("insightstatus", insightStatus, msgIndex);
                    this.getModel().setValue("insight", insight, msgIndex);

                    ChatContent chatContent = new ChatContent();
                    chatContent.setHasData(false);
                    chatContent.setHasInsight(false);
                    chatContent.setTitle(msgTitle);
                    chatContent.setIndex(requestId);
                    chatContent.setMsgIndex(msgIndex);

                    String path = "/explore/?slice_id=%s&standalone=1";
                    // When both ids exist, both embedded controls are filled and viewtype ends as
                    // chartview, because the chart branch runs second. Only answers with at least
                    // one id are marked hasData and become selectable.
                    if (!ObjectUtils.isEmpty(tableId) || !ObjectUtils.isEmpty(chartId)) {
                        if (!ObjectUtils.isEmpty(tableId)) {
                            this.getModel().setValue("viewtype", KEY_TABLEVIEW, msgIndex);
                            this.showSupersetChart(DataChartTypeEnum.TABLE, requestId, String.format(path, tableId), false);
                        }
                        if (!ObjectUtils.isEmpty(chartId)) {
                            this.getModel().setValue("viewtype", KEY_CHARTVIEW, msgIndex);
                            this.showSupersetChart(DataChartTypeEnum.CHART, requestId, String.format(path, chartId), false);
                        }
                        chatContent.setHasData(true);
                        validMsgRequestIdChatContentMap.put(requestId, chatContent);
                    }
                } else {
                    // 出错，展示错误
                    String error = sql.getError();
                    // The generated SQL and its error are kept on the row; the feedback operation
                    // later copies the error into the input.
                    this.getModel().setValue("sql", gptContent, msgIndex);
                    this.getModel().setValue("sqlerror", error, msgIndex);
                }
            } else if (StringUtils.equalsIgnoreCase(taskResponseData.getDataType(), MsgDataTypeEnum.TEXT.getId())) {
                ChatContent chatContent = new ChatContent();
                chatContent.setHasData(false);
                chatContent.setHasInsight(false);
                chatContent.setTitle(null);
                chatContent.setIndex(requestId);
                chatContent.setMsgIndex(msgIndex);
                TaskResponseText text = taskResponseData.getText();
                String message = text.getMessage();
                this.getModel().setValue("answer", message, msgIndex);
            } else {
                this.getModel().setValue("answer", "不支持的消息类型", msgIndex);
            }
            // The valid-answer map is written back for every status-0 answer, including text and
            // failed-SQL answers that add no entry.
            this.getCache().put(KEY_VALID_MSG_REQUESTID_CHATCONTENT_MAP, JSONObject.toJSONString(validMsgRequestIdChatContentMap));
        } else if (msgStatus == MsgErrorcodeEnum.CODE_501.getId()) {
            // 流控错误
            this.getModel().setValue("answer", "消息流控中，请稍后再试", msgIndex);
            this.resetCurrAnswerMsgIndex(0);
        } else if (msgStatus == MsgErrorcodeEnum.CODE_408.getId()) {
            this.getModel().setValue("answer", "消息请求超时，请稍后再试", msgIndex);
            this.resetCurrAnswerMsgIndex(0);
        } else if (msgStatus == MsgErrorcodeEnum.CODE_500.getId()) {
            this.getModel().setValue("answer", String.format("消息请求错误：%s。请稍后再试", errMsg), msgIndex);
            this.resetCurrAnswerMsgIndex(0);
        }
    }

    /**
     * Appends the question row at the end of the chat entry and makes the entry visible, since it
     * starts hidden.
     */
    private void showQuestionMsgInEntity(String content) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        int size = entity.size();
        int index = size;
        this.getView().setVisible(Boolean.TRUE, KEY_ENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, 1);
        this.getModel().setValue("type", ChatTypeEnum.Q.getId(), index);
        this.getModel().setValue("question", content, index);
        this.getModel().setValue("msgdatatype", MsgErrorcodeEnum.CODE_0.getId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Image gptLogoImg = this.getControl(KEY_IMAGEAP_GPTLOGO);
        // The logo is supplied as an inline data URL rather than a resource path.
        String base64 = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAFAAAABQCAYAAACOEfKtAAAPqUlEQVR42u2ce3BU1R3HbW1p7UsICUFECckS0AgVgQKWQrC06kyn7R+NRchjkygtU7WC1gd12oi201FbrA5qBR3RIMpLUB5SX5SHA1EClhkDRmF3SUIebLLJvneze3q+596ve6dcwFSP5vnAve6mTD6FsFCc9D9k8TxKR7GAVWGqrNlgISFAKNWNfBrzaN1RwbYF0/zyN/nKUgx9aggbK+tXUpowe/cRZrIvQHPPgNcQiuhKtW6vWmhG0kuSy2Ri/O7Q3HBXjEK4dhUf7NWi8KwCyydz5mWyyG9MmxgNMN7sMjM5pFpkbGX16NEvb9anqrEfVp/HxOwW03yJV4J4hl3JidOb4kfDRnWbaChwOhLrAD8+M27EYzqQzOb3N9Grb4oyGvpjF1eVkMRt8eVpHQaIe5wcc9KxgDiUqLYODhZ0nbxlEqKlBKLuyY7ZYwRgvl6YwUQvMK2rccFAYn9aSsBTr8wvwC3O2VpPfbDZIkWv0N1/sKlB/70kGX00ySYq+fCa2m7NzbJvaZqzAU6Ax4GRyBF/QwBp4YoV03uOqdi/YBcSy1WkSNt6dlptQF3bMdEyy2/Xs6O0NyHy6SYLjAAXfOG3Pqjfa+TzLzYXPZtK+0Zq5Y7k+YnIYv8Wqlg+5+yRFNt9yJ5kfQh2RDmDvdLy3zkbx8kZFIN+NMoO3BeGmRbZbH/Dv3FJEsmNoBJI/dsbHf0Q9NAHk4KB8V2WtS6vrH5pTAVhQ0HitMbJdctg1Y4CzGjk7pOa9GNnfNmKQ3KN2oWBa3t8K/c4zzsKSvaErvv+mjeclWrRMhhZtVl5Ifn1x1e8lf6MmDfKyvn2dnmRdAHw0/Dco5uv8YKyxRk9bfaDpXYjd+lzr37i0VvjVgaNrdz0GZt+bN+Hy6kBjeQXLllyv4//d/fW/ltSxqnyTPRmjPhPObKBuS9M2ZOQh9mGh5iCqQhajfUdsbdF6M+oAmHPz7Qa2fLa5Q2B/Qe8CM4VCZPX/51XoHvZMsv7fi+8V4pKaEBzwlwqrgt5DLfhVsB6WV2UT9h6lxjFSOLGoIxJNsyyd1Dl31AhcWmRg52DO4FaTvAwQnX0mZSXwN99lEWz3Gz5dGmEqfsZo8j4DBGTnXXE0eK2AVMBpvJ7BTOUo0B1bXbhIsJxe3c9bIr1QbgEs8kCH+ppdbW+O7ZFjqbr6NxVGwpyPJTMcD6IpOe8k4IM4kcq9ayO9HpVBjn9fPB2PVgpnTZAd9EPsjj8yWX3aXuP9VDaMnB+KcI6CJalBo1XpeFtsfIW8VhdEtjpCCuIL3n7cz6nCOeyhzcqnpf2Arq8I3VeTzkmqz4nf/4HbffmpCBi/ja9Kq9YG/sVn24l6Dw7j1DHCb5LG8H7bC5RZC/RU48OYKM33kFu74pIPnLU4kjs9yq3COKTrjsbYg6oDWOSKwTtrV+TsDsdl8WWJ7pIiP+IJXF38tBmpVsDlE6fU76Ro9Z6rdYDYS6q4NI4cMcZ7KeEYl91uLQzsZOcjhO/H8W3iVkUYO+Ca96JNpZKLK0Qdl0g3j5mSjhKkJt4aRuYTQm7hq8Q8+7fq6cP5r1BE8q1/RMnY4CNBYbqvK+3P+LWl8jzMzDPdZLfjfLSKUq5nQN/y+ieBuDu+UaeH1Wb6B5GOEiWa/x5SPgSJ3B3k8eLl0f4EbGvrc4QaCGNxVDWqhCYmdMO7DTMQRKbunqEPhtLqtqXoy8iMqK7k8L3D0XY2UQ8ttYL4bQ/JRRP+VOTIVc26IytlT13J7Aq3Xd8ms6f62MHnXV7x3XveDdFgrB3LtjHW0vPOuxPqfFJ1t3EdTrO1gqX/KV3AM9cVDDgTh/GJ6b/aOhS6p1zdFQhi6Xm6qm0f6C9Lp9OG1x0X35pqk2mcmYT4vt9bjVQDvmE9QWYFxo2S9P/cejUbzNIVQEyEdxb7wrmJQ23XHCdhB8ZQEpqgPaC+W5BB4Oyw4OxVt5TjKl/LSbDYNVOKSjVCifV/ek4kOQr5HVzmFhtCWkt4P+0h76T4VFhGOmPRHRHhmwVjjDz2BtQPZRoi0CBmsMUN+eUF2KZIZmFB+OXWvOvvn6GXjllVeR7VZlyyYTSGF0r2ojxtJ+yszcTQf6c7GvXWyHS//Xx6vAzNKMKBwaV+y2o4e3PWN9TYsqWpqUttpL2ZXkinLW17bXw79BebrL8NtWhN+NeG8djWt1Y7eH35AVDo46YnoAflxLdLdnfbkv0Smua1/UgrMkVZwLNY00q1f0eWCM2pWrFqHBQmzzmdSDsu+bCmc4EZBHq8MkrzJDhidcbpbcJ5G+xz6gjU3fHQjYOasuN3+gqqJvAPpH9tIaYRGzZ3Mf7LJO6WP+XQg2X+fHTvhcfzMrDPLMIIxJ/H4cUTHuftHLvrHQB5l++ZdwrjBOJzOnb6cGfjEJW/ZwoTA2jqOpoQc0e6LlkkzZzc+rdL7YPIX3vzZvpd5Y+jr4Lw2vZAs4mSNSaYSuhdUl8dr0Nn6hmgLWyx5yqqOZDG6W6+PzwEiueIWg/61+ZgQqPgu6JUQHSRqfh1tcyjqQXvsO5B1ItbAjs0Pl4IUl9eKQhSfDn8KOMVvUaDhuXa9mKJTJWIESLPS+LVSYx2abVNwvMvK7XzV2JdkN0fEOgxBk2tjpKm6lfx+5LHapJx1XAjLv4ynjbOD4Q4dA6IR0Kk4tmx9WmxJXfpZPJUxI8+TB3uYfQbhZppkoUVNT8OQ8GE6TNZzEdvwS1SgFiT6e7LLAwkFN3R/ssUsSLPyWNaykw1xpSDNxvRu6ulbsTCVTqBrjWKG06nDT3RBfrJrgQ9zXKdaNtU0GCnzPCmqaeqHYMKdd1dlKUdr6HqIfA7AMNrKo8sn2mVwH2vQ+0PywsUfAW1BoXvkLmBSHO+/ZLD6j0cuQLgaVFYI/f2vrI5/PBo2R6yX2BpSmpGxoxUTsHbj9SIU/eBD0nSDRe3EAS8NCIU/79EcMnzG+2X20ayeDhGLeikVG2nUP+K+rOjsNRLHinpU2KfWrFBDbp0hqA0gKqnhXHjdhWyWRPrRAC0RIDaFBz12NIp9ApRkLJczzdWy5ND9iYPk50xLi8zIvUFEsJNZaDF6eldqQiaDpxV7LBGK8Nl23fuCz05JVhNtyrcQAK/HU4XzcqZkzQfbEUZCB+VKdHkGc1+Ny+rSVOt4Hi/wQs1zM1eZ26dA58MVd3d0U+eJXanEoasDi2b5Zg7srwxD/OFHX/y+Dz4IbCzdOKNC/fkKfTpQ8vVArRHGUl67kl4TEeD7HZoHajQXhH6q8yTZ09odv/l8Iqn5XgV+x2Vxmq7lCa41/gdE9jg7Y+Dlx6uuTX5UMlN9lGkOYcVnbDoBMrC2c3GwXTEsZeKTs1SK/fpTeDexczp/ZmC59tDH+cm9OQ+OXv+2z9cfQe+qcb/uS7MpeS/f00qZ5BaaFEOFfAtd7E8rW9I6VA0+vPHzBaUMfHCPHEP1PitBhy8yObXRtN+ZRdO7b3YtMZyc2SfD+0hZ0ux5aBYi/tsbdffPHcSb36nP3cyUQU2y3Jq0XzfJIVDZYldNd7xO0N5LA8NPSF1Jj0OaDfdgB8nb9vJtL6tv5LAtiq0Y4+I8xyWSNfNUbLu3F2NZRF4DTpL4ZX6Pe0wOU5eiDuRNPtmCdmxTh2WuU3gozeyQNaOwaf1JYd5UgUNnGIYc1xcNHXJX3FpJM7Ng85xv9ZJG+Up4tYvjBSMbz8T5DyZ2LZ5CL2FOUhqz/WXxRh2/1DAYEhm0nqPHLTiMTzl7FLjhfOG9Q1ZgNwPTiTlhJAFJxy44vCi4uWkCFtflMTEg0cCQ+uwkz6/83HxLD1tpKNJKT5vzaWUtFe/1Xb3RemAoKG33tCPUC4jnqa0lPDSZf73hN9C36ctsYU/ycJ73c3Jd1UbLrJaYgvxoKqgWUDe0lw2AljaeBtD5qBsbvrlDXrY1d9zGFUS54bUO/CX9cTnfn+wS2x7wq1SmC+xIVQ8DPgOSh2Q5lB0Nkgro8CfDv+kp5GiJOftE4RAGeYLTo4Y1/jXrbIhn4jYqEZRc1lsSpeFUcyCj2fzbtY0u6l8WJLY0xgRalY9hMqv6RHbN3vdM07pGAPdrVYO1XTsizzVyy7c/G2BHd7R/C+fw4Ylr1RXsFJ4P7cmlMDd+p4jZUXSNP6fTFPYnzbP8zthnHFNYKWH6Z8qJEr7A0ba8xnZPr3zeKPGt2WudjpSRwS/IKfyC5+Zj5FnpvkhGtxf0K/NErVn8nWJdbyU4+9vYFlV1JkPsQAs9lbvdtmmXL+wN1bZ1c3EBCLpA85uF+uV7gKb6f1+6VHsM1OdGPqA0lgHHDlHjK+LgikM/K9AULpCwHjyPDuQkJHMvyFYhfjxqt0Q1U/ruWpfptrF5Bo4UMvimKcNivdBVcIs0qlYU5FjDFptH2S9p9sXzg3KIZ0JTO2EwCcmqgqSSvgp6uLF2a/ZZ+OOTDCPXK1g+Gh0uy2bU0wx+dv/Kqwqn1o8kWuiVSQqKEVHMgc/bC9N9p9LsMm/8KNhKIW0CiZ9SPCMnd+N1XSy7wLAmBmg8WnITlf+e0tmnbUDjv9+Y+55hnGYsNo1RZT8xF4QKtrhjv+ZmFaSOgXDRKDb5Ou54ZMKT5Jnwcvtnv4YF/s0FRU/yU26PtbJ77cEb+hvmuXXbQdUbjO9kx1Iqr//8ffD2xs4zXd1hT4vvsEPAhgq2Zy1rdkO9e4W9gi0mU4i7gFlgCWv8+yp9tMGDLbsd0yBzNzBddkTv21yW40lbbdzTP6jk+lTb6f/V6lPlZeaGKdLMY/q8qVdZh/27tDkhBpdbuVkrtNq6gaCeZfBcHyeTPhXUIxC4W8Da6Em5zNIlA2CyUvtt5K6I6b6xqzXt0Cs/Gw3tqvG1lH6nE+3U5/bkNDx2yrG8nkPNwbL3y1O50OawqD76gXJGbUsmyMBSCH2BZ8A/MBKoLQt0Kvm8nsmNbnO0OmbgG/hy3fWxj5zb6V7yl7F2dLTqgJjQ4ywY4pNSdpCFgm6LKX2Lk3yE1MvL6N/PZzCOCx4m5W3PMQb2H2q1Hl0BqsmhS4OM0SmYgvt8R9Qw8F5k5iBSsfCgNw9MvH9tEBr4oGHvA5Q9YeU3ln1+4qFBn+y6hKNG4Hjn6XVuA+G5NX2hyPyXnPKm4/gZYyN9xGvdLPOLOl8wTLs+1zQKvZ+PM8yLb0cKp9NdQZl7HfvNtTu9xV0l9vN/lLgH5sTz+S8tTzaAVz5pA/x7n8Q5nPkLu0y7XqX6OXUVy9T9d4r6uOvdN5wCJrWDIWbUdyJ+X5M/H7ZM2n6kK4fXV2jrQ5tZzsRs5QqVr5Ksm1yTBRb8LuMhu7TNvrrnvZ2nvAL7cEP9QQ6RKHvkrJ8HGr3dzKPyNF7T/xfO0S0Vb8mwSbzlw0lYQ/IwMy5Pna/Y2/5K8oF8+XNg5t/PL1Z4NnxqNVB3yhZaBqgHlPPzdG1E1/jK0bCGs7tb8zOX++F3WyMK+p2rvk7ruD6y6tVvy6tU+F4pbh6Rf6rK0Va7yAxWxrw7JcpM4mC1c2JlY2q3nf+mG6MeBmL1nS3+yeKhjz+DsgEzdOiFMu0ifvtXEjUpjS7hRx8u0IH0QfvGbPNzV7QvoLu9kMCe0zW4dH0v1Pgx6B3Xb0/9pCqfkmYdYC6oVW4Zeu8m9nUQrfUz9pjMzEOTqIiqvbJ7PS3zHaO1tbYB5Yj3Jn8bv6V9mPCR3zKY0O20s3u/j+8U/KV2o7R/8Lv9O/rRZ6VPbPkPgfK+z7tAvR7T/6aV/b9xG5Jt9WvT8rCYy7N/d+qTq3bYB0Hh6V+ZrU4eZ9vn7c3CzT7A6+P9Rj2S+Ld+mXzD8M+1s19W8Y2p+k8+Rr9/NbY//6jv3N6Z+X3p1/Gz/6R5Yqp8V+qA/1GLvVW4U/7j/8AAF0nTw8I9hOKvtDQAAAABJRU5ErkJggg==";
        gptLogoImg.setUrl(base64);

        Image newChatImg = this.getControl(KEY_IMAGEAP_NEWCHAT);
        newChatImg.setUrl("kingdee/ai-ids/gptinput/img/new_chat.png");

        Image msgLoadingImg = this.getControl(KEY_IMAGEAP_MSG_LOADING);
        msgLoadingImg.setUrl("kingdee/ai-ids/gptinput/img/msg_loading.gif");
        Map<String, Object> map = new HashMap<>();
        // The hover image of the new-chat icon is passed to the client as a custom property.
        map.put("imageHoverKey", "kingdee/ai-ids/gptinput/img/new_chat_hover.png");
        newChatImg.setCustomProperties(map);


        // 默认生成待选数据控件不显示，进入生成状态后才显示
        this.getView().setVisible(Boolean.TRUE, KEY_FLEX_GENERATE_SELECT);
        this.getView().setVisible(Boolean.FALSE, KEY_ENTRYENTITY, KEY_FLEX_STOP_GENERATE, KEY_FLEX_GENERATE_SELECT);

        this.newSessionId();
        this.initGptInputControl(null, true); // 自定义问答控件初始化
    }

    /**
     * A random UUID becomes the session id; it is replaced on every new chat.
     */
    private void newSessionId() {
        String sessionId = UUID.randomUUID().toString();
        this.getCache().put(KEY_SESSION_ID, sessionId);
    }

    /**
     * Pushes data to the custom input control: the value, the enable flag, and focus equal to
     * enable, wrapped in a CustomBaseResult with the page id and the CREATE_NEW_DATA event. Each
     * call carries a new timestamp and uniqueCode, and also resets the character-count label to 0.
     */
    private void initGptInputControl(String value, boolean enable) {
        Date now = new Date();
        CustomControl customControl = (CustomControl) this.getControl(KEY_CUSTOM_CONTROL_GPTINPUT);
        HashMap<String, Object> customData = new HashMap<>();
        JSONObject dataJo = new JSONObject();
        dataJo.put("value", value);
        dataJo.put("enable", enable);
        dataJo.put("focus", enable);
        this.setLabelText(KEY_LABEL_CURR_COUNT, String.valueOf(0));

        BaseResult tmpBaseResult = new BaseResult(BaseResult.SUCCESS, "success", "成功", dataJo);
        CustomBaseResult customBaseResult = new CustomBaseResult(tmpBaseResult, this.getView().getPageId(),
            CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        customData.put("data", customBaseResult.toJSONObject());
        customData.put("timestamp", now.getTime());
        customData.put("pageId", this.getView().getPageId());
        customData.put("uniqueCode", UUID.randomUUID().toString());
        customControl.setData(customData);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        RequestContext rc = RequestContext.get();
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        JSONObject args = new JSONObject();
        if (StringUtils.isNotEmpty(eventArgs)) {
            args = JSON.parseObject(eventArgs);
        }
        if (KEY_CUSTOM_CONTROL_GPTINPUT.equals(controlKey)) {
            // keyUp mirrors the typed text into the msg field and the counter; for example,
            // "hello" shows 5, and null or empty text shows 0.
            if (KEY_KEY_UP.equalsIgnoreCase(eventName)) {
                String value = args.getString("value");
                this.getModel().setValue(KEY_MSG, value);
                this.setLabelText(KEY_LABEL_CURR_COUNT, StringUtils.isNotEmpty(value) ? String.valueOf(value.length()) : "0");
            } else if (KEY_SUBMIT_VALUE.equalsIgnoreCase(eventName)) {
                String value = args.getString("value");
                this.getModel().setValue(KEY_MSG, value);
                if (StringUtils.isEmpty(value)) {
                    // 空文本不做任何反应
                    return;
                }
                // 执行发消息逻辑,
                this.sendMsg(value);
            }
        }
    }

    /**
     * Fills the table or chart embedded control with a login session from supersetService. With a
     * path, the URL becomes a redirect to domain plus path with random=<now millis> appended using
     * "&" or "?" as needed; for example, "/explore/?slice_id=7&standalone=1" gets "&random=...".
     * Without a path, the login page URL is used.
     */
    private void showSupersetChart(DataChartTypeEnum dataChartTypeEnum, String requestId, String path, boolean refreshCustomControl) {
        CustomControl customControl = (CustomControl) this.getControl(KEY_CUSTOM_CONTROL_EMBED_SUPERSET_TABLE);
        if (dataChartTypeEnum.getId().equalsIgnoreCase(DataChartTypeEnum.CHART.getId())) {
            customControl = (CustomControl) this.getControl(KEY_CUSTOM_CONTROL_EMBED_SUPERSET_CHART);
        }
        RequestContext rc = RequestContext.get();
        String clientUrl = rc.getClientUrl();
        JSONObject sessionJo = supersetService().getSession(rc.getOrgId(), this.getTenantDTO().getTenantId());
        String supersetDomain = sessionJo.getString("supersetDomain");
        String topDomain = sessionJo.getString("topDomain");
        // When the session gives no top domain, it is parsed from the client URL of the request.
        if (StringUtils.isEmpty(topDomain)) {
            // 从clientUrl里解析出topDomain
            topDomain = StrUtils.parseTopDomain(clientUrl);
            log.info("clientUrl: {}, topDomain: {}", clientUrl, topDomain);
        }

        Date now = new Date();
        String session = sessionJo.getString("session");
        String url =  String.format("%s%s", supersetDomain, "/login/");

        // 构造table/chart展示的path, directs to /explore/?slice_id=${table/chartId}
        if (StringUtils.isNotEmpty(path)) {
            String next =  String.format("%s%s", supersetDomain, path);
            next = String.format("%s%srandom=%s", next, next.contains("?")?"&":"?", now.getTime());
            url = StrUtils.getSupersetRedirectUrl(next);
        }

        JSONObject sessionInfoJo = new JSONObject();
        sessionInfoJo.put("supersetDomain", supersetDomain);
        sessionInfoJo.put("url", url);
        sessionInfoJo.put("path", path);
        sessionInfoJo.put("session", session);
        sessionInfoJo.put("topDomain", topDomain);
        sessionInfoJo.put("refresh", refreshCustomControl);

        // uniqueCode joins the page id, request id and path, so the same answer and view produce
        // the same code.
        String uniqueCode = String.format("%s_%s_%s", this.getView().getPageId(), requestId, path);
        HashMap<String, Object> customData = new HashMap<>();
        BaseResult tmpBaseResult = new BaseResult(BaseResult.SUCCESS, "success", "成功", sessionInfoJo);
        CustomBaseResult customBaseResult = new CustomBaseResult(tmpBaseResult, this.getView().getPageId(),
            CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        customData.put("data", customBaseResult.toJSONObject());
        customData.put("timestamp", now.getTime());
        customData.put("pageId", this.getView().getPageId());
        customData.put("uniqueCode", uniqueCode);
        customControl.setData(customData);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Caches the tenant as JSON on first use and parses it on later reads. The service result is
     * cached only when it is non-null, so a null tenant is fetched again next time and returned to
     * callers that call getTenantId on it.
     */
    public TenantDTO getTenantDTO() {
        String s = this.getCache().get("tenantDTO");
        if (StringUtils.isEmpty(s)) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = ((ITenantService) Services.get(ITenantService.class)).getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            if (tenantDTO != null) {
                this.getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            return JSON.parseObject(s, TenantDTO.class);
        }
    }
}
