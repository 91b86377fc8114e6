/*
 * Scores an entity's data quality from the rows stored locally. calcScore reads the entity's
 * header fields, loads every row once, then makes one pass per field counting filled cells,
 * distinct values and numeric values. number decides which values are numeric, outliers and
 * quantile count values beyond the fences, and percent and round turn the counts into one-decimal
 * scores. All helpers are static and keep no state between calls.
 */
package kd.ai.ids.core.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.ids.core.entity.model.DataScore;
import kd.ai.ids.core.service.IDataQualityService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据质量评估：按实体在本地的记录（表头字段，不含主键）计算，各项得分 0~100，保留 1 位小数：
 * <ul>
 * <li>缺失度：非空的单元格占全部单元格的百分比；</li>
 * <li>异常：数值字段中落在四分位围栏 [Q1-1.5IQR, Q3+1.5IQR] 内的值所占百分比（没有数值字段为满分）；</li>
 * <li>离散度：取值不全相同（至少两个不同的非空值）的字段所占百分比；</li>
 * <li>数据量：记录数达到 {@link #FULL_SIZE} 为满分，不足按比例；</li>
 * <li>总分：四项的平均。没有记录时各项均为 0。</li>
 * </ul>
 */
public class DataQualityServiceImpl implements IDataQualityService {

    /** 数据量得分为满分的记录数 */
    static final int FULL_SIZE = 100;

    /** 至少有这么多数值时才检测异常值 */
    private static final int MIN_OUTLIER_SAMPLE = 4;

    @Override
    public int count(String entityNumber) {
        // The record count is the size of the primary-key list from an unfiltered query, so every
        // key is loaded just to be counted.
        return QueryServiceHelper.queryPrimaryKeys(entityNumber, null, null, -1).size();
    }

    @Override
    public DataScore calcScore(String entityNumber) {
        List<String> fields = new ArrayList<>();
        // An empty object is created only to read the entity's property list. id and entry
        // collections are skipped, so only header fields are scored.
        for (IDataEntityProperty p : BusinessDataServiceHelper.newDynamicObject(entityNumber).getDynamicObjectType().getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof DynamicCollectionProperty)) {
                fields.add(p.getName());
            }
        }
        // One unfiltered query fetches every chosen field of every row.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, String.join(",", fields), null);
        DataScore score = new DataScore();
        // With no rows or no header fields every score is 0. This also keeps percent from dividing
        // by zero further down.
        if (rows.isEmpty() || fields.isEmpty()) {
            score.setMissingScore(0d);
            score.setOutlierScore(0d);
            score.setDispersionScore(0d);
            score.setSizeScore(0d);
            score.setScore(0d);
            return score;
        }
        int cells = 0;
        int filled = 0;
        int dispersed = 0;
        int numbers = 0;
        int outliers = 0;
        for (String field : fields) {
            Set<String> distinct = new HashSet<>();
            List<BigDecimal> values = new ArrayList<>();
            boolean numeric = true;
            for (DynamicObject row : rows) {
                Object v = row.get(field);
                // cells counts every row-field pair, so the missing score is filled over rows
                // times fields. For example, 10 rows, 3 fields and 27 non-blank values give 90.0.
                cells++;
                // Whitespace-only text counts as missing, the same as null.
                if (v == null || v.toString().trim().isEmpty()) {
                    continue;
                }
                filled++;
                // Distinct values are compared by their text, so "1" and "1.0" count as two
                // values.
                distinct.add(v.toString());
                BigDecimal n = number(v);
                // A single filled value that is not numeric marks the whole field as non-numeric.
                // Blank cells do not affect this.
                numeric = numeric && n != null;
                if (n != null) {
                    values.add(n);
                }
            }
            if (distinct.size() > 1) {
                dispersed++;
            }
            // A field with any text value, or with fewer than MIN_OUTLIER_SAMPLE numbers, adds
            // nothing to the outlier totals.
            if (numeric && values.size() >= MIN_OUTLIER_SAMPLE) {
                numbers += values.size();
                outliers += outliers(values);
            }
        }
        score.setMissingScore(percent(filled, cells));
        // numbers is 0 when no field qualified for outlier checks, and that case scores 100
        // instead of dividing by zero.
        score.setOutlierScore(numbers == 0 ? 100d : percent(numbers - outliers, numbers));
        // A field that is all blank, or holds a single repeated value, counts against the
        // dispersion score.
        score.setDispersionScore(percent(dispersed, fields.size()));
        // The row count is capped at FULL_SIZE, so 40 rows give 40.0 and 250 rows give 100.0.
        score.setSizeScore(percent(Math.min(rows.size(), FULL_SIZE), FULL_SIZE));
        // The mean is taken over the already-rounded part scores and is then rounded again. For
        // example, 90.0, 100.0, 60.0 and 40.0 give 72.5.
        double mean = (score.getMissingScore() + score.getOutlierScore() + score.getDispersionScore() + score.getSizeScore()) / 4;
        score.setScore(round(mean));
        return score;
    }

    /** The value as a number: numbers as they are, texts that read as numbers; otherwise null. */
    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            // Numbers go through their text form, so a Double keeps the decimal value it prints as
            // rather than its exact binary value.
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                // Text is trimmed before parsing. Anything BigDecimal cannot parse, such as "12a",
                // yields null and makes the field non-numeric.
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Every other type, dates and booleans included, is non-numeric.
        return null;
    }

    /** How many values lie outside the quartile fences. */
    private static int outliers(List<BigDecimal> values) {
        List<Double> sorted = new ArrayList<>();
        for (BigDecimal v : values) {
            // Values are converted to double for the quantile arithmetic, so very large or very
            // precise values lose precision here.
            sorted.add(v.doubleValue());
        }
        Collections.sort(sorted);
        double q1 = quantile(sorted, 0.25);
        double q3 = quantile(sorted, 0.75);
        double iqr = q3 - q1;
        int out = 0;
        for (double v : sorted) {
            // Only values strictly beyond the fences count. For 1, 2, 3, 4, 100, Q1 is 2 and Q3 is
            // 4, so the fences are -1 and 7 and only 100 is an outlier.
            if (v < q1 - 1.5 * iqr || v > q3 + 1.5 * iqr) {
                out++;
            }
        }
        return out;
    }

    /** The q-quantile of sorted values, interpolated between neighbours. */
    private static double quantile(List<Double> sorted, double q) {
        // The quantile is interpolated linearly at index q·(n−1). With 4 values and q = 0.25, pos
        // is 0.75, giving the first value plus three quarters of the gap to the second. The list
        // must not be empty, which the sample minimum in calcScore guarantees.
        double pos = q * (sorted.size() - 1);
        int lo = (int) Math.floor(pos);
        int hi = (int) Math.ceil(pos);
        return sorted.get(lo) + (sorted.get(hi) - sorted.get(lo)) * (pos - lo);
    }

    private static double percent(int part, int whole) {
        // whole is never zero here, because calcScore returns early when there are no rows or
        // fields and guards the outlier case itself.
        return round(100d * part / whole);
    }

    private static double round(double v) {
        // BigDecimal.valueOf rounds the double's decimal text half up to one place, so 72.45
        // becomes 72.5 and 66.66 becomes 66.7.
        return BigDecimal.valueOf(v).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }
}
