/* Stand-in for the platform: the rows of an entity query as a data set source, read from the stand-in store. */
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Input;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Rows as QueryServiceHelper gives them: one per entry row when entry fields are selected. */
public class OrmInput implements Input {

    private final String entity;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entity, String selectFields, QFilter[] filters) {
        this.entity = entity;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    @Override
    public List<Map<String, Object>> rows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(entity, selectFields, filters)) {
            rows.add(new LinkedHashMap<>(o.getValues()));
        }
        return rows;
    }
}
