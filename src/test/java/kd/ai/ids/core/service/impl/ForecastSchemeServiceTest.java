package kd.ai.ids.core.service.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.FilterItemValuesDTO;
import kd.ai.ids.core.service.IAnaResultService;
import kd.ai.ids.core.service.ICommonService;
import kd.ai.ids.core.service.Services;
import standin.Host;

/**
 * The forecast schemes and dimension filter values of the IDS server, as the analysis pages read them.
 */
public class ForecastSchemeServiceTest {

    private static final long ORG = 100000L;

    private final IAnaResultService anaResult = Services.get(IAnaResultService.class);

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("src/test/resources/seed/base.json");
        Host.seed("stubs/data/forecast.json");
    }

    private static List<String> numbers(JSONObject page) {
        List<String> out = new ArrayList<>();
        for (Object o : page.getJSONArray("records")) {
            out.add(((JSONObject) o).getString("number"));
        }
        return out;
    }

    private static List<FilterItemValuesDTO> chosen(String labelId, String values) {
        FilterItemValuesDTO dto = new FilterItemValuesDTO();
        dto.setLabelId(labelId);
        dto.setValues(values);
        return Collections.singletonList(dto);
    }

    @Test
    public void onlineSchemeListHoldsOnlyOnlineSchemes() {
        JSONArray online = anaResult.getOnlineSchemeList(ORG, "S1");
        assertEquals(1, online.size());
        assertEquals("sf_month", online.getJSONObject(0).getString("fmodeltypeid"));
        assertEquals(2, anaResult.getAllSchemeList(ORG, "S1").size());
        assertEquals(0, anaResult.getOnlineSchemeList(ORG, "nosuch").size());
    }

    @Test
    public void valuesArePagedAndSearched() {
        JSONObject first = anaResult.getFilterItemValueLevel(ORG, "S1", "sf_month", 1, 2, "fmaterialid", null,
                Collections.<FilterItemValuesDTO>emptyList(), false);
        assertEquals(3, first.getIntValue("total"));
        assertEquals("[M001, M002]", numbers(first).toString());
        JSONObject second = anaResult.getFilterItemValueLevel(ORG, "S1", "sf_month", 2, 2, "fmaterialid", null,
                Collections.<FilterItemValuesDTO>emptyList(), false);
        assertEquals("[M003]", numbers(second).toString());
        JSONObject found = anaResult.getFilterItemValueLevel(ORG, "S1", "sf_month", 1, 10, "fmaterialid", "耳机",
                Collections.<FilterItemValuesDTO>emptyList(), false);
        assertEquals(1, found.getIntValue("total"));
        assertEquals("M003", found.getJSONArray("records").getJSONObject(0).getString("id"));
    }

    @Test
    public void lowerLevelIsNarrowedByUpperChoice() {
        JSONObject warehouses = anaResult.getFilterItemValueLevel(ORG, "S1", "sf_month", 1, 10, "fwarehouseid", null,
                chosen("finvorgid", "ORG02"), false);
        assertEquals("[WH03]", numbers(warehouses).toString());
        // the organisation limits the materials through their warehouses
        JSONObject materials = anaResult.getFilterItemValueLevel(ORG, "S1", "sf_month", 1, 10, "fmaterialid", null,
                chosen("finvorgid", "ORG01"), false);
        assertEquals("[M001, M002]", numbers(materials).toString());
        JSONObject unchosen = anaResult.getFilterItemValueLevel(ORG, "S1", "sf_month", 1, 10, "fmaterialid", null,
                chosen("fwarehouseid", "-1"), false);
        assertEquals(3, unchosen.getIntValue("total"));
    }

    @Test
    public void modelConfigItemsAnswerEachKey() {
        JSONObject items = Services.get(ICommonService.class).getModelConfigItem(ORG, "S1",
                "datamark_predimentype,datamark_filteritem,salesplan_config_sf_month");
        assertEquals(3, items.getJSONObject("datamark_predimentype").getJSONArray("fitemvalue").size());
        assertEquals("fsupplier", items.getJSONObject("datamark_filteritem").getJSONArray("fitemvalue")
                .getJSONObject(0).getString("labelId"));
        assertEquals("2024年4月销售计划", items.getJSONObject("salesplan_config_sf_month")
                .getJSONObject("fitemvalue").getString("fbilltitle"));
    }
}
