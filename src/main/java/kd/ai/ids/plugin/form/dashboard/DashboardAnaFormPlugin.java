/*
 * Drives a dashboard browsing page: a tree of dashboard groups and their dashboards, with the
 * selected dashboard shown as a separate form embedded in a container. Before binding, it resolves
 * the sub-service id from the app identifier and builds the tree through loadGroupList, which
 * caches each dashboard's JSON under its node id and focuses one node. showDashboard then reads
 * that cached JSON, records it as the current dashboard, and opens the embedded form when forced
 * or when the id changes. Rename, delete, refresh, edit and the GPT panel all act on that current
 * dashboard read back from the page cache, and rename and delete end in callbacks that update or
 * rebuild the tree.
 */
package kd.ai.ids.plugin.form.dashboard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.ids.core.cache.SessionCache;
import kd.ai.ids.core.entity.model.AuthorityClient;
import kd.ai.ids.core.entity.model.Dashboard;
import kd.ai.ids.core.entity.model.DashboardGroup;
import kd.ai.ids.core.enumtype.DashboardTypeEnum;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.query.clientproxy.GetDashboardGroupListQuery;
import kd.ai.ids.core.query.clientproxy.GetDashboardQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.JsonUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.tool.FormTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 仪表盘分析表单插件
 */
public class DashboardAnaFormPlugin extends BaseFormPlugin implements TreeNodeClickListener {
    /**
     * Keys of controls on this page; the tree, search box, icons and flex panels are looked up and
     * shown or hidden by these keys.
     */
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_ROOT_NODE_ID = "0";
    private static final String KEY_SEARCHAP = "searchap";
    /**
     * Page-cache key holding the JSON of the dashboard currently shown; setCurrentDashboard also
     * writes the same string to the session cache.
     */
    private static final String KEY_CURRENT_DASHBOARD = "current_dashboard";
    private static final String KEY_FLEX_CONTAINER = "flexcontainer";
    private static final String KEY_VECTOR_RENAME = "vectoraprename";
    private static final String KEY_VECTOR_DELETE = "vectorapdelete";
    private static final String KEY_VECTOR_AP_EDIT = "vectorapedit";
    private static final String KEY_EDIT_DASHBOARD = "editdashboard";

	private static final String KEY_REFRESH_DASHBOARD = "refreshdashboard";
    private static final String KEY_BTN_DATA_ANALYSIS = "btndataanalysis";
    private static final String KEY_FLEX_GPT_MODAL = "flexgptmodal";

    private static final String KEY_FLEX_SHADOW = "flexshadow";
    private static final String KEY_FLEX_GPT = "flexgpt";
    private static final String KEY_SHOW_GPT = "showgpt";
    private static final String KEY_HIDE_GPT = "hidegpt";
    /**
     * Page-cache key for a "true" or "false" string recording whether the GPT form has been opened
     * in its container for the current dashboard.
     */
    private static final String KEY_OPENED_GPT = "openedGPT";

    /**
     * Tree node ids are a prefix plus the entity id, for example group 5 becomes groupid_5 and
     * dashboard 42 becomes dashboardid_42; handlers tell node kinds apart by the prefix, and a
     * dashboard node id is also the cache key of that dashboard's JSON.
     */
    private static final String KEY_GROUP_ID_PREFIX = "groupid_";
    private static final String KEY_DASHBOARD_ID_PREFIX = "dashboardid_";
    private static final String KEY_LABELAP_DASHBOARD_NAME = "labelapname";

    /**
     * 是否打开了GPT
     */
    private boolean openedGpt() {
        String value = getCache().get(KEY_OPENED_GPT);
        // A missing value reads as false, so the first showGPT of a page opens the GPT form; any
        // text other than "true", ignoring case, also gives false.
        return StringUtils.isEmpty(value) ? false : Boolean.parseBoolean(value);
    }

    /**
     * 获得子服务id
     */
    private String getSubServiceId() {
    	// Filled in beforeBindData; before that the cache holds no value under this key.
    	return this.getCache().get("subServiceId");
    }

    /**
     * 获得租户信息
     */
    public TenantDTO getTenantDTO() {
    	// Tenant data is fetched once per page and kept as JSON in the page cache; later calls
    	// deserialize that copy instead of calling the tenant service again.
    	String tenantDtoJson = this.getCache().get("tenantDTO");
    	if (StringUtils.isEmpty(tenantDtoJson)) {
    		RequestContext rc = RequestContext.get();
    		TenantDTO tenantDTO = Services.get(ITenantService.class).getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
    		// A null result is not cached, so the next call asks the tenant service again.
    		if (tenantDTO != null) {
    			this.getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
    		}
    		return tenantDTO;
    	} else {
    		TenantDTO tenantDTO = JSON.parseObject(tenantDtoJson, TenantDTO.class);
    		return tenantDTO;
    	}
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The rename and delete icons and the shadow panel behind the GPT modal are routed to
		// click.
		this.addClickListeners(KEY_VECTOR_RENAME, KEY_VECTOR_DELETE, KEY_FLEX_SHADOW);

		TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
		treeView.addTreeNodeClickListener(this);

		Search search = this.getControl(KEY_SEARCHAP);
		// Pressing enter in the search box rebuilds the tree filtered by the typed text without
		// forcing, so the embedded form is reopened only if the focused dashboard differs from the
		// current one.
		search.addEnterListener( searchEnterEvent -> {
			String searchKey = searchEnterEvent.getText();
			this.loadGroupList(searchKey, null, false);
		});
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        Object source = args.getSource();
        // Only no-op operations carry the toolbar keys handled here; other operation types pass
        // through untouched.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(operateKey, KEY_SHOW_GPT)) {
                this.getView().setVisible(true, KEY_FLEX_GPT_MODAL);

                // Reloads the current dashboard from the service to get its latest info JSON; if
                // the call fails, the cached copy is used.
                Dashboard dashboard = getDashboardDetail();

                String fdashboardInfo = dashboard.getFdashboardInfo();
                // supersetDashboardId stays 0 when the dashboard has no info JSON; getIntValue
                // also yields 0 when the key is absent.
                Integer dashboard_id = 0;
                if (StringUtils.isNotEmpty(fdashboardInfo)) {
                    JSONObject dashboardInfoJo = JSONObject.parseObject(fdashboardInfo);
                    dashboard_id = dashboardInfoJo.getIntValue("supersetDashboardId");
                }

                // Once the GPT form sits in its container, it is only made visible again;
                // showDashboard resets the flag when another dashboard is opened, so the next
                // showGPT builds a new GPT form for that dashboard.
                if (openedGpt()) {
                    this.getView().setVisible(true, KEY_FLEX_GPT_MODAL);
                } else {
                    FormShowParameter fsp = this.getView().getFormShowParameter();
                    String appIdentifier = (String) fsp.getCustomParam("appIdentifier");
                    // 打开另一个页面
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(IdsFormIdEnum.IDS_GPT.getId());
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("dashboardId", dashboard.getId());
                    customParams.put("subServiceId", dashboard.getSubServiceId());
                    customParams.put("supersetDashboardId", dashboard_id);
                    customParams.put("appIdentifier", appIdentifier);
                    showParameter.setCustomParams(customParams);
                    // The GPT form opens inside the flexgpt panel of this page; its close callback
                    // action id is the GPT form id, which closedCallBack below does not act on.
                    showParameter.getOpenStyle().setTargetKey(KEY_FLEX_GPT);
                    // 设置showType
                    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    // 关闭时调用回调
                    showParameter.setCloseCallBack(new CloseCallBack(this, IdsFormIdEnum.IDS_GPT.getId()));
                    this.getView().showForm(showParameter);

                    // Set after showForm so that a later showGPT for the same dashboard only
                    // toggles visibility.
                    getCache().put(KEY_OPENED_GPT, String.valueOf(true));
                }
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_EDIT_DASHBOARD)) {
                Dashboard dashboard = getDashboardDetail();

                String fdashboardInfo = dashboard.getFdashboardInfo();
                Integer dashboard_id = 0;
                if (StringUtils.isNotEmpty(fdashboardInfo)) {
                    JSONObject dashboardInfoJo = JSONObject.parseObject(fdashboardInfo);
                    dashboard_id = dashboardInfoJo.getIntValue("supersetDashboardId");
                }
                // For supersetDashboardId 7 the path becomes
                // /superset/dashboard/7/?show_filters=0&show_nav=false, which is passed to the
                // embedding form opened on a new main tab.
                String path = "/superset/dashboard/%s/?show_filters=0&show_nav=false";
                path = String.format(path, dashboard_id);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setCaption("仪表盘编辑");
                formShowParameter.setFormId(IdsFormIdEnum.IDS_EMBED_SUPERSET.getId());
                formShowParameter.setCustomParam("path", path);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(formShowParameter);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_REFRESH_DASHBOARD)) {
				// Forcing the refresh reopens the embedded dashboard form even though the id has
				// not changed, and resets the GPT flag.
				this.showDashboard(getCurrentDashboard().getId(), true);
			}
        }
    }

	/**
	 * Queries the dashboard service for the current dashboard's full record, without a guest token
	 * or filters; on a non-success code or empty data, the page-cache copy is returned unchanged.
	 */
	private Dashboard getDashboardDetail() {
		RequestContext rc = RequestContext.get();
		Dashboard dashboard = this.getCurrentDashboard();

		GetDashboardQuery dashboardQuery = new GetDashboardQuery();
		dashboardQuery.setId(dashboard.getId());
		dashboardQuery.setTenantId(this.getTenantDTO().getTenantId());
		dashboardQuery.setNeedGuestToken(false);
		dashboardQuery.setSubServiceId(this.getSubServiceId());
		dashboardQuery.setFilters(null);
		BaseResult baseResult = dashboardService().getDashboard(rc.getOrgId(), dashboardQuery);
		if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) && baseResult.getData() != null) {
			dashboard = JSONObject.parseObject(baseResult.getDataAsJSONObject().toJSONString(), Dashboard.class);
		}
		return dashboard;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control)evt.getSource();
		String evtKey = ctl.getKey();

		RequestContext rc = RequestContext.get();
		switch (evtKey) {
			case KEY_VECTOR_RENAME:
	            // Without the rename permission, the click is ignored silently with no message.
	            if (!PermissionServiceHelper.checkPermission(rc.getCurrUserId(), "1ZY6U=RCHA6Y", IdsFormIdEnum.IDS_DASHBOARD_ANA.getId(), "4715a0df000000ac")) {
					return;
				}
				TreeView tv = this.getControl(KEY_TREEVIEW);
				TreeView.TreeState treeState = tv.getTreeState();
				String focusNodeId = treeState.getFocusNodeId();
				// The dialog opens only when a dashboard node has focus, and it edits the page's
				// current dashboard, the one last opened by showDashboard.
				boolean isDashboard = StringUtils.startsWith(focusNodeId, KEY_DASHBOARD_ID_PREFIX);
				if (isDashboard) {
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId(IdsFormIdEnum.IDS_DASHBOARD_EDIT_DLG.getId());

					Dashboard dashboard = getCurrentDashboard();
                    // Preset dashboards, compared by type key, cannot be renamed.
                    if (dashboard.getFtype() == DashboardTypeEnum.PRESET.getKey()) {
                        this.getView().showTipNotification("预置数据不支持编辑");
                        return;
                    }

					Map<String, Object> customParams = new HashMap<>();
					customParams.put("dashboard", JSONObject.toJSONString(dashboard));
					customParams.put("tenantId", this.getTenantDTO().getTenantId());
					showParameter.setCustomParams(customParams);
					// The rename action id lets closedCallBack pick up the dialog's result.
					showParameter.setCloseCallBack(new CloseCallBack(this, KEY_VECTOR_RENAME));
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					this.getView().showForm(showParameter);
				}
				break;
			case KEY_VECTOR_DELETE:
	            // The same silent return as rename, checked against the delete permission item.
	            if (!PermissionServiceHelper.checkPermission(rc.getCurrUserId(), "1ZY6U=RCHA6Y", IdsFormIdEnum.IDS_DASHBOARD_ANA.getId(), "4715e1f1000000ac")) {
					return;
				}
				Dashboard dashboard = this.getCurrentDashboard();
				if (dashboard.getFtype() == DashboardTypeEnum.PRESET.getKey()) {
					this.getView().showTipNotification("预置数据不支持删除");
					return;
				}
				// The %s placeholder takes the current dashboard's name, so the prompt names the
				// dashboard about to be deleted.
				String msg = ResManager.loadKDString("删除后将无法恢复，\r\n确定要删除【%s】吗？",
						"Common_Delete", "ai-ids-plugin", new Object[0]);
				msg = String.format(msg, this.getCurrentDashboard().getFname());
				// The deletion itself runs in confirmCallBack under this callback id, and only
				// after the user confirms.
				ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(KEY_VECTOR_DELETE, this);
				this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
						confirmCallBackListener, null, "");

				break;
			case KEY_FLEX_SHADOW:
				// Clicking the shadow behind the GPT modal hides the modal; the GPT form stays
				// loaded in its container.
				this.getView().setVisible(false, KEY_FLEX_GPT_MODAL);
				break;
			default:
				break;
		}

	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The GPT modal starts hidden and appears only through showGPT.
        this.getView().setVisible(false, KEY_FLEX_GPT_MODAL);

        AuthorityClient authorityClient = this.getAuthorityClient();
        // When GPT is not enabled for this client, the analysis button, the modal and the edit
        // icon are hidden.
        if (authorityClient.getEnableGpt().intValue() != EnableEnum.AVAIL.getKey()) {
            this.getView().setVisible(false, KEY_BTN_DATA_ANALYSIS, KEY_FLEX_GPT_MODAL, KEY_VECTOR_AP_EDIT);
        }
    }

    @Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		RequestContext rc = RequestContext.get();
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String appIdentifier = (String)fsp.getCustomParam("appIdentifier");
		// Stored so that showDashboard can pass the app identifier to each embedded dashboard
		// form. The sub-service id below must be cached before loadGroupList runs, because the
		// tree query reads it from the cache.
		this.getCache().put("appIdentifier", appIdentifier);
		// 获得dataAppId
		String dataappId = dataAppService().getAppIdByPlatformCode(appIdentifier);
		// 获得子服务ID
		String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), this.getTenantDTO().getTenantId(), dataappId);
		//缓存子服务ID
		this.getCache().put("subServiceId", subServiceId);
		// 按钮置灰
		this.setOperateBtnStatus(false);
		// 加载分组列表
		this.loadGroupList(null, null, true);
	}

	/**
	 * Rebuilds the whole tree from the service: a hidden root with id 0, one node per group and
	 * one leaf per dashboard. Each dashboard's JSON is cached under its node id, which
	 * showDashboard needs. The node to focus is the first dashboard in the list, replaced by the
	 * one whose id equals focusDashboardId when present; that dashboard is then passed to
	 * showDashboard with the given forceRefresh.
	 */
	private void loadGroupList(String searchKey, Long focusDashboardId, boolean forceRefresh) {
		// 初始化分组列表树
		RequestContext rc = RequestContext.get();
		GetDashboardGroupListQuery groupQuery = new GetDashboardGroupListQuery();
		groupQuery.setSubServiceId(this.getSubServiceId());
		groupQuery.setSearchKey(searchKey);
		// 获得分组列表
		JSONArray dashboardGroupJa = dashboardService().getDashboardGroupList(rc.getOrgId(), groupQuery);

        List<DashboardGroup> groupList = JSONArray.parseArray(dashboardGroupJa.toJSONString(), DashboardGroup.class);
        TreeView tv = this.getView().getControl(KEY_TREEVIEW);
        // The tree is cleared even when the service returns no groups, leaving it empty with
        // nothing focused or shown.
        tv.deleteAllNodes();
        if (CollectionUtils.isNotEmpty(groupList)) {
			String loadKDString = ResManager.loadKDString("全部", "ApplicationConfigPlugin_11", "ai-ids-plugin", new Object[0]);
			// The root exists only to parent the groups; setRootVisible(false) below hides it.
			TreeNode rootNode = new TreeNode(null, KEY_ROOT_NODE_ID, loadKDString, true);
			rootNode.setIsOpened(true);
			TreeNode initTreeNode = null;
			for (DashboardGroup group : groupList) {
				String groupNodeId = String.format("%s%s", KEY_GROUP_ID_PREFIX, group.getId());
				TreeNode groupNode = new TreeNode(KEY_ROOT_NODE_ID, groupNodeId, group.getFname(), true);
				groupNode.setIcon("kdfont kdfont-wenjianjia2");
				groupNode.setIsOpened(true);
				List<Dashboard> dashboardList = group.getChildren();
				if (CollectionUtils.isNotEmpty(dashboardList)) {
					for (int i = 0; i < dashboardList.size(); i++) {
						Dashboard dashboard = dashboardList.get(i);
						String dashboardNodeId = String.format("%s%s", KEY_DASHBOARD_ID_PREFIX,
								dashboard.getId());
						// Cached before the node is added, so a later showDashboard for this id
						// finds the JSON.
						this.getCache().put(dashboardNodeId, JSONObject.toJSONString(dashboard));
						TreeNode dashboardNode = new TreeNode(groupNodeId, dashboardNodeId,
								dashboard.getFname(), false);
						// 今天创建的仪表盘显示NEW图标
						if(dashboard.getCreateTime().after(KDDateUtils.parseDateTime(KDDateFormatUtils.getDateFormat().format(KDDateUtils.now()) +" 00:00:00"))) {
							// Reached when the creation time is strictly after midnight today:
							// today's date is formatted, " 00:00:00" is appended and the result is
							// parsed back, so a dashboard created today at 09:30 gets the NEW icon
							// and one created yesterday gets the regular icon.
							dashboardNode.setIcon("kdfont kdfont-NEW");
						} else {
							dashboardNode.setIcon("kdfont kdfont-yibiaoban");
						}
						dashboardNode.setIsOpened(true);
						// The first dashboard met across all groups is the default focus.
						if (initTreeNode == null) {
							initTreeNode = dashboardNode;
						}

						// A matching id overrides the default; with no match, or a null
						// focusDashboardId, the first dashboard stays focused.
						if(focusDashboardId != null && dashboard.getId().longValue() == focusDashboardId.longValue()) {
							initTreeNode = dashboardNode;
						}

						groupNode.addChild(dashboardNode);
					}
				}
				rootNode.addChild(groupNode);
			}
			tv.addNode(rootNode);
			tv.setRootVisible(false);

			// initTreeNode is null when every group is empty; then nothing is focused and the
			// embedded form stays as it was.
			if (initTreeNode != null) {
			    tv.focusNode(initTreeNode);
                // 加载Tree上选中的Dashboard
                long dashboardId = getDashboardIdFromNodeId(initTreeNode.getId());
                this.showDashboard(dashboardId, forceRefresh);
            }
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Group nodes and the root disable the rename and delete icons; dashboard nodes are shown
		// without forcing, so clicking the dashboard already shown reopens nothing.
		String nodeId = (String)evt.getNodeId();
		boolean isDashboard = StringUtils.startsWith(nodeId, KEY_DASHBOARD_ID_PREFIX);
		if (isDashboard) {
		    long dashboardId = getDashboardIdFromNodeId(nodeId);
			this.showDashboard(dashboardId, false);

		} else {
			this.setOperateBtnStatus(false);
		}
	}

    /**
     * 从节点Id中提取DashboardId
     */
	private long getDashboardIdFromNodeId(String nodeId) {
        // The limit of 2 splits only at the first underscore: dashboardid_42 gives the parts
        // dashboardid and 42, so the result is 42.
        long dashboardId = Long.parseLong(nodeId.split("_", 2)[1]);
        return dashboardId;
    }

	/**
	 * Enables or disables the rename and delete icons together; disabling also sets their font
	 * colour to grey through control metadata.
	 */
	private void setOperateBtnStatus(Boolean enable) {
		this.getView().setEnable(enable, KEY_VECTOR_RENAME, KEY_VECTOR_DELETE);
		if(!enable) {
			Map<String,Object> map = new HashMap<>();
			map.put("fc","#999999");
			this.getView().updateControlMetadata(KEY_VECTOR_RENAME,map);
			this.getView().updateControlMetadata(KEY_VECTOR_DELETE,map);
		}
	}

	/**
	 * Reads the current dashboard from the page cache; showDashboard allows for a null result when
	 * nothing has been stored yet.
	 */
	private Dashboard getCurrentDashboard() {
		String dashboardStr = this.getCache().get(KEY_CURRENT_DASHBOARD);
		Dashboard dashboard = JSONObject.parseObject(dashboardStr, Dashboard.class);
		return dashboard;
	}

	/**
	 * The page cache keeps the page's own current dashboard; the session copy hands it to the
	 * dashboard form opened in the page.
	 */
	private void setCurrentDashboard(String dashboardStr) {
		this.getCache().put(KEY_CURRENT_DASHBOARD, dashboardStr);
		SessionCache.get().put(KEY_CURRENT_DASHBOARD, dashboardStr);
	}

	/**
	 * Expects the dashboard's JSON in the page cache under its node id, put there by loadGroupList
	 * or the rename callback. It enables the operation icons and sets the name label, but opens
	 * the embedded dashboard form only when forced or when another dashboard is current. With no
	 * current dashboard and no force, nothing opens, so the first load from beforeBindData passes
	 * true.
	 */
	private void showDashboard(long dashboardId, boolean forceRefresh) {
		// 按钮启用
		this.setOperateBtnStatus(true);
		// 当前显示的Dashboard
		Dashboard currentShowDashboard = getCurrentDashboard();

		String dashboardNodeId = String.format("%s%s", KEY_DASHBOARD_ID_PREFIX, dashboardId);
		// 获得Cache中的Dashboard数据
		Dashboard toShowDashboard = this.getCache().getAsObject(dashboardNodeId, Dashboard.class);

		// 设置仪表板名称
		this.setLabelText(KEY_LABELAP_DASHBOARD_NAME, toShowDashboard.getFname());
		// Example: with current id 42, a request for 42 without force keeps the open form, while a
		// request for 43 opens a new dashboard form in the flex container and marks the GPT form
		// as not opened.
		if (forceRefresh || (currentShowDashboard != null && dashboardId != currentShowDashboard.getId().longValue())) {
			this.getCache().put(KEY_OPENED_GPT, String.valueOf(false));
			String appIdentifier = this.getCache().get("appIdentifier");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(IdsFormIdEnum.IDS_DASHBOARD.getId());
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("dashboardId", toShowDashboard.getId());
			customParams.put("appIdentifier", appIdentifier);
			// The current dashboard is kept in the page cache; rename, delete, refresh and GPT all
			// read it back through getCurrentDashboard.
			this.setCurrentDashboard(JSONObject.toJSONString(toShowDashboard));
			showParameter.setCustomParams(customParams);
			showParameter.getOpenStyle().setTargetKey(KEY_FLEX_CONTAINER);
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 表单关闭回调方法
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		RequestContext.get();
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Only the rename dialog's result is handled; other action ids, including the GPT form's,
		// and a null return are ignored.
		if (StringUtils.equalsIgnoreCase(actionId, KEY_VECTOR_RENAME) && returnData != null) {
			// 修改名称
			JSONObject resultJo = JsonUtils.parseObj(returnData);
			boolean status = resultJo.getBooleanValue("status");
			// With status false, nothing on the page changes.
			if (status) {
				Dashboard dashboard = resultJo.getObject("dashboard", Dashboard.class);

				TreeView tv = this.getView().getControl(KEY_TREEVIEW);
				String groupNodeId = String.format("%s%s", KEY_GROUP_ID_PREFIX, dashboard.getFgroupId());
				String dashboardNodeId = String.format("%s%s", KEY_DASHBOARD_ID_PREFIX,
						dashboard.getId());
				// A replacement node with the same ids is built under the dashboard's group, so
				// updateNode changes the shown name in place without rebuilding the tree.
				TreeNode dashboardNode = new TreeNode(groupNodeId, dashboardNodeId,
						dashboard.getFname(), true);
				dashboardNode.setIsOpened(true);
				tv.updateNode(dashboardNode);

				// The renamed dashboard replaces both its node-id cache entry and the current
				// dashboard, so showDashboard below reads the new name into the label.
				String dashboardStr = JSONObject.toJSONString(dashboard);
				// 将数据存到缓存
				this.getCache().put(dashboardNodeId, dashboardStr);
				this.getCache().saveChanges();
				// 更新页面的dashboard，并重新加载仪表盘
				this.setCurrentDashboard(dashboardStr);
				// The current dashboard already has the same id, so this call updates the label
				// but does not reopen the form.
				this.showDashboard(dashboard.getId(), false);

				String msg = ResManager.loadKDString("操作成功", "Common_Operation_Success",
						"ai-ids-plugin", new Object[0]);
				this.getView().showSuccessNotification(msg);
			}
		}
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		RequestContext.get();
		String action = e.getName();
		// hideGPT from the client reloads the tree and refocuses the current dashboard; because
		// its id matches and no force is passed, the embedded form stays open. If that dashboard
		// is no longer listed, the first dashboard is focused and, having a different id, is
		// opened.
		if (StringUtils.equalsIgnoreCase(action, KEY_HIDE_GPT)) {
			// 加载分组列表
			Dashboard currentDashboard = this.getCurrentDashboard();
			this.loadGroupList(null, currentDashboard.getId(), false);
		}
	}

	/**
	 * 对话框回调方法
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		RequestContext rc = RequestContext.get();
		String callBackId = e.getCallBackId();
		// Only the delete prompt is handled, and only on a Yes result; Cancel does nothing.
		if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(callBackId, KEY_VECTOR_DELETE)) {
			if (e.getResult() == MessageBoxResult.Yes) {
				// 删除Dashboard
				Dashboard dashboard = this.getCurrentDashboard();
				// The dashboard deleted is the one in the page cache, which is the one named in the
				// confirm message.
				BaseResult baseResult = dashboardService().deleteDashboard(rc.getOrgId(), this.getSubServiceId(), dashboard.getId());
				// After a successful delete, the tree is rebuilt with the search box's current
				// text and forced, so the first remaining dashboard, if any, is opened even though
				// the current dashboard still points at the deleted one.
				if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
					this.getView().showSuccessNotification("删除成功");
					Search search = this.getControl(KEY_SEARCHAP);
					String searchKey = search.getSearchKey();
					this.loadGroupList(searchKey, null, true);
				} else {
					// On failure the service's Chinese description is shown and the tree is left
					// unchanged.
					this.getView().showErrorNotification(baseResult.getDescriptionCn());
				}
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		Object source = e.getSource();
		AuthorityClient authorityClient = this.getAuthorityClient();
        // When the Superset flag is not enabled for this client, opening the page is cancelled and
        // a confirm message is sent asynchronously to the root page instead.
        if (authorityClient.getEnableSuperset().intValue() != EnableEnum.AVAIL.getKey()) {
			e.setCancel(true);

			// The event source is cast to the form's show parameters to get the root page id,
			// which is used as both the page id and the root page id of the message.
			FormShowParameter fsp = (FormShowParameter) source;
			// 后端无法获得appHome, 需要插件自己存
			String rootPageId = fsp.getRootPageId();
			FormTools.showConfirmAsync(rootPageId, rootPageId,
					ResManager.loadKDString("仪表盘未授权，请联系管理员", "AppHomeFormPlugin_0", "ai-ids-plugin", new Object[0]),
					ResManager.loadKDString("您可以电话联系我们快速授权！010-55501234", "AppHomeFormPlugin_1", "ai-ids-plugin", new Object[0]));
			return;
		}
	}

    /**
     * 获得授权信息
     */
    private AuthorityClient getAuthorityClient() {
        // Fetched anew on every call: the org parameters give the authority app id, parsed as a
        // long, and its secret, and the client record comes back as JSON mapped onto
        // AuthorityClient. afterCreateNewData and preOpenForm each make this call.
        RequestContext rc = RequestContext.get();
        // 获取配置参数
        IdsParameter idsParameter = idsParameterService().getIdsParameter(rc.getOrgId());
        JSONObject dataJo = commonService().getAuthorityClient(rc.getOrgId(), Long.parseLong(idsParameter.getAuthorityAppId()), idsParameter.getAuthorityAppSecret());
        AuthorityClient authorityClient = JSONObject.parseObject(dataJo.toJSONString(), AuthorityClient.class);
        return authorityClient;
    }
}
