/*
 * Holds fixed field keys, model type ids, value-type names and groups of java.sql.Types codes used
 * across the application. The Lists and the Map are unmodifiable views, so callers can read them
 * but not change them. A column type is classed by checking which list contains its Types code;
 * for example, Types.VARCHAR falls in CHAR_LIST and Types.TIMESTAMP in DATETIME_LIST.
 */
package kd.ai.ids.core.constants;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用级常量
 */
public final class AppConstants {

    /** 后台任务的执行用户（系统管理员）id */
    public static final long ADMINISTRATOR_FID = 1L;

    /** 预测明细中需要合计的字段 */
    public static final String[] PREDICT_DETAIL_SUMMARY_FIELD_ARR = {"fqty", "fpreqty"};

    /** 数据标注明细中固定（冻结）在左侧的字段 */
    public static final String[] DATA_MARK_DETAIL_FIXED_FIELD_ARR = {"fpredimentypecode", "fmaterialnumber"};

    /** 算法误差指标：服务端返回的键，也是算法分录的字段标识 */
    public static final String[] ALGORITHM_ERROR_ARR = {"mape", "rmse", "mae"};

    /** 按滚动周预测的模型类型 id：明细按单个日期而不是日期范围过滤 */
    public static final List<String> rollWeekModeltypeIdList =
            Collections.unmodifiableList(Arrays.asList("sf_roll_week"));

    /** 预测值类型 id 与名称 */
    public static final Map<String, String> prevaluetypeFilterKvMap;

    /** 业务对象字段的数据库类型（java.sql.Types）：整数 */
    public static final List<Integer> INT_LIST =
            Collections.unmodifiableList(Arrays.asList(Types.TINYINT, Types.SMALLINT, Types.INTEGER));

    /** 长整数 */
    public static final List<Integer> LONG_LIST = Collections.unmodifiableList(Arrays.asList(Types.BIGINT));

    /** 小数 */
    public static final List<Integer> FLOAT_LIST = Collections.unmodifiableList(
            Arrays.asList(Types.FLOAT, Types.REAL, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL));

    /** 文本 */
    public static final List<Integer> CHAR_LIST = Collections.unmodifiableList(Arrays.asList(Types.CHAR,
            Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR));

    /** 日期 */
    public static final List<Integer> DATE_LIST = Collections.unmodifiableList(Arrays.asList(Types.DATE));

    /** 日期时间 */
    public static final List<Integer> DATETIME_LIST = Collections.unmodifiableList(Arrays.asList(Types.TIMESTAMP));

    static {
        // The map is filled in a static block so it is complete before it is published as
        // unmodifiable; a HashMap keeps no order, so the iteration order of the two entries is not
        // fixed.
        Map<String, String> map = new HashMap<>();
        map.put("fqty", "销量");
        map.put("famount", "销售额");
        // Any put or remove on the published map throws UnsupportedOperationException.
        prevaluetypeFilterKvMap = Collections.unmodifiableMap(map);
    }

    /**
     * Private, so the class is never instantiated and serves only as a holder of constants.
     */
    private AppConstants() {
    }
}
