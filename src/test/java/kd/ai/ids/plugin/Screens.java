package kd.ai.ids.plugin;

import static org.junit.Assert.assertNotNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.IdsServer;

/**
 * What the tests read from the screen, and the pages they open behind the app's online gate.
 */
public final class Screens {

    private Screens() {
    }

    /** The text of a label. */
    public static String text(FormView view, String label) {
        return view.<Label>getControl(label).getText();
    }

    /** The data last sent to a custom control: the "data" of the map it was given. */
    public static JSONObject chartData(FormView view, String key) {
        // The control's "data" state is a map whose own "data" entry holds the chart payload. The
        // casts fail if the state has another shape.
        return (JSONObject) ((Map<?, ?>) view.getControl(key).state("data")).get("data");
    }

    /** The rows a bill list shows. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(BillList list) {
        return (List<Map<String, Object>>) list.state("rows");
    }

    /** What the screen showed for one command, as one text. */
    public static String run(String command) {
        // Output lines are joined with newlines, so callers can search the whole screen with
        // contains.
        return String.join("\n", Host.run(command));
    }

    /** Opens a page of the sales-forecast app behind its gate: the vendor has put the app online. */
    public static FormView openOnline(String formId, Map<String, Object> params) {
        // Tenant "T1" is activated for "app_ssf" first, so the online gate lets the page open.
        IdsServer.activate("T1", "app_ssf");
        FormView view = Host.open(formId, params);
        // A null view means the host refused to open the form.
        assertNotNull("form " + formId + " did not open", view);
        return view;
    }

    public static FormView openOnline(String formId) {
        return openOnline(formId, Collections.<String, Object>emptyMap());
    }
}
