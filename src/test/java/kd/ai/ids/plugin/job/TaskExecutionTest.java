/*
 * Runs TaskExecutionJobPlugin through Host.run with key=value arguments, as the scheduler would,
 * then checks what it sent to and changed on IdsServer and which ids_task rows it left in Store.
 * taskType selects the work: 0 maintains a tenant's tasks and settings, 1 uploads data for a model
 * version, and 2 queries results. Each test resets Host and seeds base, forecast and task data,
 * and some adjust IdsServer rows beforehand to pick a branch.
 */
package kd.ai.ids.plugin.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.IdsServer;
import standin.Store;

/**
 * The scheduled task: maintenance (common), upload and query tasks, run as the scheduler does.
 */
public class TaskExecutionTest {

    /**
     * Command prefix naming the job class; each test appends its space-separated arguments, which
     * is why it ends in a space.
     */
    private static final String JOB = "job kd.ai.ids.plugin.job.TaskExecutionJobPlugin ";
    private static final String QUERY = "/ids/ids/task/result/query";

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("src/test/resources/seed/base.json");
        Host.seed("stubs/data/forecast.json");
        Host.seed("stubs/data/tasks.json");
    }

    /**
     * Task numbers in the order Store returns them, which the maintenance tests compare as whole
     * lists.
     */
    private static List<String> localTaskNumbers() {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject task : Store.query("ids_task", null)) {
            numbers.add(task.getString("number"));
        }
        return numbers;
    }

    @Test
    public void maintenanceTask() {
        // Maintenance for T1: tasks flagged on the server are copied locally and their flags
        // cleared, and the common task common_T1 is rebuilt.
        Host.run(JOB + "taskType=0 tenantId=T1 orgId=100000");
        // the server's tasks that need an update, then the rebuilt common task
        assertEquals(Arrays.asList("TK01", "TK02", "common_T1"), localTaskNumbers());
        // Index 1 is TK02, a query task (taskType 2) bound to sub-service S1.
        DynamicObject query = Store.query("ids_task", null).get(1);
        JSONObject params = JSON.parseObject(query.getString("params"));
        assertEquals(2, params.getIntValue("taskType"));
        assertEquals("S1", params.getString("subServiceId"));
        assertFalse(IdsServer.one("tasks", "taskId", "TK02").getBooleanValue("needUpdate"));
        // the tenant has no product version yet: it is sent
        JSONObject baseInfo = IdsServer.requests("/ids/ids/tenant/mod/baseInfo").get(0);
        assertEquals("1.0.0", baseInfo.getString("productVersion"));
        // The base info request also carries the authority client id.
        assertEquals("1001", baseInfo.getString("authorityClientId"));
        assertEquals("1.0.0", IdsServer.one("tenants", "tenantId", "T1").getString("productVersion"));
        // forced model update
        assertEquals(1, IdsServer.requests("/ids/ids/tenant/model/sync").size());
        assertEquals(0, IdsServer.one("tenantModels", "tenantId", "T1").getIntValue("forceSync"));
    }

    @Test
    public void maintenanceTaskWithNothingFlagged() {
        // Each flag is cleared first: the version is already set, there is no common task rebuild
        // and no forced sync.
        IdsServer.one("tenants", "tenantId", "T1").put("productVersion", "1.0.0");
        IdsServer.one("tenantExtras", "tenantId", "T1").put("commonTaskRebuild", 0);
        IdsServer.one("tenantModels", "tenantId", "T1").put("forceSync", 0);
        Host.run(JOB + "taskType=0 tenantId=T1");
        // Base info is still sent, but without productVersion.
        assertFalse(IdsServer.requests("/ids/ids/tenant/mod/baseInfo").get(0).containsKey("productVersion"));
        assertEquals(Arrays.asList("TK01", "TK02"), localTaskNumbers());
        assertTrue(IdsServer.requests("/ids/ids/tenant/model/sync").isEmpty());
    }

    @Test
    public void taskOfAnotherTenantDoesNothing() {
        // T9 is not the seeded tenant, so no server request is made and no local task is written.
        Host.run(JOB + "taskType=0 tenantId=T9");
        assertTrue(IdsServer.requests("/ids/ids/task/needupdate/list").isEmpty());
        assertTrue(IdsServer.requests("/ids/ids/tenant/mod/baseInfo").isEmpty());
        assertTrue(localTaskNumbers().isEmpty());
    }

    @Test
    public void uploadTask() {
        // Upload for model version MV1: the server gets per-table row counts and the rows, limited
        // to the model's fields.
        Host.run(JOB + "taskType=1 tenantId=T1 appId=app_ssf modelVersionId=MV1 taskName=销售预测数据上传");
        JSONObject upload = IdsServer.one("uploads", "modelVersionId", "MV1");
        assertEquals("{\"sm_salorder\":5,\"bd_material\":3}", upload.getJSONObject("counts").toJSONString());
        JSONObject firstOrder = upload.getJSONArray("data").getJSONObject(0).getJSONArray("rows").getJSONObject(0);
        assertEquals("SO001", firstOrder.getString("billno"));
        assertEquals("10", firstOrder.getString("qty"));
        assertFalse("the model's fields only", firstOrder.containsKey("amount"));
    }

    @Test
    public void queryTaskStopsWhileTheAppIsNotOnline() {
        // Without activation app_ssf is not online, so no query is sent and batch 2024-04 stays
        // unpulled.
        Host.run(JOB + "taskType=2 tenantId=T1 appId=app_ssf subServiceId=S1 taskName=q");
        assertTrue(IdsServer.requests(QUERY).isEmpty());
        assertFalse(IdsServer.one("results", "batchNo", "2024-04").getBooleanValue("pulled"));
    }

    @Test
    public void queryTask() {
        // Once the app is activated, the query goes out with executeType 1 and the batch is marked
        // pulled.
        IdsServer.activate("T1", "app_ssf");
        Host.run(JOB + "taskType=2 tenantId=T1 appId=app_ssf subServiceId=S1 taskName=销售预测结果查询");
        JSONObject body = IdsServer.requests(QUERY).get(0);
        assertEquals("S1", body.getString("subServiceId"));
        assertEquals("销售预测结果查询", body.getString("taskName"));
        assertEquals(1, body.getIntValue("executeType"));
        assertTrue(IdsServer.one("results", "batchNo", "2024-04").getBooleanValue("pulled"));
    }
}
