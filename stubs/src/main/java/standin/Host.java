/* Stand-in for the platform: the host that starts the plug-ins. It reads commands (a user's actions), does the platform's part and prints the screen after each. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeMenu;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.threads.ThreadPools;

/**
 * Commands: seed FILE | org ORGID | open FORMID [k=v…] | click KEY | item TOOLBAR ITEM |
 * set FIELD VALUE [ROW] | op KEY | tab KEY PAGE | menu MENUID | select INDEX… | answer yes|no |
 * callback [FORMID] NAME | close [JSON] | page FORMID | show | quit; and, in ListCommands, ControlCommands and
 * DataCommands: list, bill, link, rows, opcol, pager, sort, filter, tree, expand, check, row, cell, dblcell,
 * custom, search, step, listbox, chart, countdown, lookup, number, pick, job.
 */
public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        reset();
        BufferedReader in = args.length > 0
                ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if ("quit".equals(line)) {
                break;
            }
            try {
                for (String out : run(line)) {
                    System.out.println("  " + out);
                }
            } catch (RuntimeException e) {
                ThreadPools.awaitIdle();
                Screen.take().forEach(s -> System.out.println("  " + s));
                System.out.println("  failed: " + e);
            }
        }
        System.exit(0);
    }

    /** A fresh start: empty store, session and server records, the default user and org. */
    public static void reset() {
        IdsServer.start();
        ThreadPools.awaitIdle();
        Store.clear();
        Session.clear();
        kd.bos.cache.Caches.clearAll();
        IdsServer.clear();
        Screen.take();
        RequestContext rc = new RequestContext();
        rc.setOrgId(100000L);
        rc.setTenantId("tenant01");
        rc.setAccountId("acct01");
        rc.setCurrUserId(1L);
        rc.setUserName("administrator");
        rc.setUid("1");
        rc.setTenantInfo(new RequestContext.TenantInfo("演示租户"));
        rc.setGlobalSessionId(java.util.UUID.randomUUID().toString());
        RequestContext.set(rc);
        Meta.Form main = new Meta.Form();
        main.id = "main";
        main.name = "主页面";
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(main.id);
        fsp.setPageId(Session.ROOT_PAGE_ID);
        fsp.setRootPageId(Session.ROOT_PAGE_ID);
        Session.opened(new FormView(fsp, main));
    }

    /** Seeds the store and the IDS server from a JSON file {"store": {…}, "ids": {…}}. */
    public static void seed(String path) {
        try {
            seedJson(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void seedJson(JSONObject seed) {
        Store.seed(seed.getJSONObject("store"));
        IdsServer.seed(seed.getJSONObject("ids"));
    }

    /** Opens a form as the platform does (through preOpenForm); null when it did not open. */
    public static FormView open(String formId, Map<String, Object> params) {
        Meta.Form form = Meta.form(formId);
        FormShowParameter fsp = form != null && form.stored() ? new kd.bos.bill.BillShowParameter() : new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParams(params);
        com.alibaba.fastjson.JSONObject app = Meta.app("ids");
        if (app != null && formId.equals(app.getString("homeFormId"))) {
            fsp.setPageId(app.getString("id") + Session.ROOT_PAGE_ID);
        }
        FormView view = Forms.show(fsp);
        runClientCallBacks();
        return view;
    }

    /**
     * For tests and tries of a job behind a gate only; no command of the start uses it. Builds a
     * form's view as open does and fires the events that follow preOpenForm, without preOpenForm
     * (where a form checks its licence or permission gate).
     */
    public static FormView openBehindGate(String formId, Map<String, Object> params) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParams(params);
        FormView view = Forms.openBehindGate(fsp);
        ThreadPools.awaitIdle();
        return view;
    }

    /**
     * The browser's part after each response: once the background work is done, it runs the client
     * callbacks the open pages asked for, until none is left (a page that keeps asking stops after 20 rounds).
     */
    public static void runClientCallBacks() {
        for (int round = 0; round < 20; round++) {
            ThreadPools.awaitIdle();
            boolean any = false;
            for (FormView v : Session.views()) {
                for (String name : v.takeClientCallBacks()) {
                    any = true;
                    v.clientCallBack(name);
                }
            }
            if (!any) {
                return;
            }
        }
    }

    /** The page with the focus. */
    public static FormView current() {
        FormView v = Session.current();
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    /** The open page of a form, or null. */
    public static FormView page(String formId) {
        FormView found = null;
        for (FormView v : Session.views()) {
            if (v.getEntityId().equals(formId)) {
                found = v;
            }
        }
        return found;
    }

    /** Runs one command and returns what the screen showed. */
    public static List<String> run(String line) {
        List<String> w = words(line);
        String cmd = w.get(0);
        for (FormView v : Session.views()) {
            v.beginRequest();
        }
        switch (cmd) {
            case "seed":
                seed(w.get(1));
                break;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(w.get(1)));
                break;
            case "open":
                open(w.get(1), params(w, 2));
                break;
            case "click":
                control(w.get(1)).click();
                break;
            case "item":
                ((Toolbar) control(w.get(1))).itemClick(w.get(2), w.size() > 3 ? w.get(3) : w.get(2));
                break;
            case "set":
                current().getModel().setValue(w.get(1), "null".equals(w.get(2)) ? null : w.get(2), w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                break;
            case "op":
                current().invokeOperation(w.get(1));
                break;
            case "tab":
                ((Tab) control(w.get(1))).select(w.get(2));
                break;
            case "menu":
                ((TreeMenu) control("navigationbar")).clickNode(w.get(1));
                break;
            case "select":
                ((ListView) current()).select(ints(w, 1));
                break;
            case "answer":
                FormView asking = Session.awaitingAnswer();
                if (asking != null) {
                    asking.answer("yes".equals(w.get(1)) || "ok".equals(w.get(1)) ? MessageBoxResult.Yes : MessageBoxResult.No);
                }
                break;
            case "callback":
                (w.size() > 2 ? page(w.get(1)) : current()).clientCallBack(w.get(w.size() - 1));
                break;
            case "close":
                FormView v = current();
                if (w.size() > 1) {
                    v.returnDataToParent(JSON.parse(line.substring(line.indexOf(' ') + 1)));
                }
                v.close();
                break;
            case "page":
                current();
                Session.activate(page(w.get(1)));
                break;
            case "show":
                return show(current());
            default:
                if (!Commands.run(w, params(w, 2))) {
                    throw new IllegalArgumentException("unknown command: " + cmd);
                }
        }
        runClientCallBacks();
        return Screen.take();
    }

    private static Control control(String key) {
        Control c = current().getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + current().getEntityId());
        }
        return c;
    }

    /** The whole screen of a page: its fields, entries and controls' state. */
    public static List<String> show(FormView view) {
        List<String> out = new ArrayList<>();
        out.add("page " + view.getEntityId() + " (" + view.getPageId() + ")");
        out.add("fields " + Screen.text(view.getModel().getDataEntity() == null ? null : view.getModel().getDataEntity().getValues()));
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            if (!c.getValue().getState().isEmpty()) {
                out.add(c.getKey() + " " + Screen.text(c.getValue().getState()));
            }
        }
        return out;
    }

    static Map<String, Object> params(List<String> w, int from) {
        Map<String, Object> params = new HashMap<>();
        for (int i = from; i < w.size(); i++) {
            int eq = w.get(i).indexOf('=');
            if (eq > 0) {
                params.put(w.get(i).substring(0, eq), w.get(i).substring(eq + 1));
            }
        }
        return params;
    }

    /** The words from this one on, as numbers. */
    static int[] ints(List<String> w, int from) {
        int[] out = new int[w.size() - from];
        for (int i = from; i < w.size(); i++) {
            out[i - from] = Integer.parseInt(w.get(i));
        }
        return out;
    }

    /** Splits a command into words; double quotes keep spaces. */
    static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ' ' && !quoted) {
                if (sb.length() > 0) {
                    out.add(sb.toString());
                    sb.setLength(0);
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            out.add(sb.toString());
        }
        return out.isEmpty() ? Arrays.asList("") : out;
    }
}
