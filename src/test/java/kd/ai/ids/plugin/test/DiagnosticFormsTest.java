/*
 * Opens the diagnostic test form and test list through Host, then checks the server requests made
 * while opening, the message shown, the cells locked by OK and the log line of the do-nothing
 * operation.
 */
package kd.ai.ids.plugin.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.IdsServer;
import standin.Screen;

/**
 * The developers' diagnostic forms: the test form's service and database checks, its OK button, and
 * the test list's do-nothing operation.
 */
public class DiagnosticFormsTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("src/test/resources/seed/diagnostic.json");
    }

    @Test
    public void openTestForm() {
        // Opening the form makes three server lookups, each checked by the id it carries.
        Host.open("ids_test_form", Collections.emptyMap());
        assertEquals("acct01", IdsServer.requests("/ids/ids/tenant/get").get(0).getString("dataCenterId"));
        assertEquals("app_ssf", IdsServer.requests("/ids/ids/app/customer/sub/get").get(0).getString("appId"));
        assertEquals("app_ssf", IdsServer.requests("/ids/clientproxy/helper/app/info").get(0).getString("appId"));
        // Keeps the last screen line that contains "message: ", so earlier lines are ignored.
        String message = "";
        for (String line : Screen.take()) {
            message = line.contains("message: ") ? line : message;
        }
        // the count of the data centre's aidb settings, the read-only copy too; no other route
        // or account, and no connection details shown
        assertTrue(message, message.endsWith("message: 2"));
    }

    @Test
    public void clickOk() {
        FormView view = Host.open("ids_test_form", Collections.emptyMap());
        EntryGrid grid = view.getControl("entryentity");
        // Two rows are added; before OK, the age cell of the second one is editable.
        grid.addRow();
        grid.addRow();
        assertTrue(view.isEnabled("age#1"));
        ((Control) view.getControl("btnok")).click();
        // OK locks the age cell of both rows.
        assertFalse(view.isEnabled("age#0"));
        assertFalse(view.isEnabled("age#1"));
    }

    @Test
    public void doNothingOnTestList() {
        Host.run("list ids_test_list");
        // System.err is captured and ids.log is set only around the operation; the finally block
        // restores both even if it throws, so later tests log as before.
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setProperty("ids.log", "true");
        try {
            System.setErr(new PrintStream(logged, true));
            Host.run("op donothing");
        } finally {
            System.setErr(err);
            System.clearProperty("ids.log");
        }
        // The operation writes its plugin name and operation key to standard error.
        assertTrue(new String(logged.toByteArray(), StandardCharsets.UTF_8).contains("TestFormListPlugin: donothing"));
    }
}
