/*
 * List plugin for testing: it listens to toolbar item clicks, disables the submit control after
 * new data is created, and logs the operation key of Donothing operations once they finish.
 */
package kd.ai.ids.plugin.test;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TestFormListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(TestFormListPlugin.class);

    private static final String KEY_BTN_ENABLE = "enable";
    private static final String KEY_BTN_DISABLE = "disable";
    private static final String KEY_BTN_EXECUTE = "execute";
    private static final String KEY_BTN_REFRESH = "refresh";
    private static final String KEY_TOOLBARAP = "toolbarap";


    @Override
    public void initialize() {

        super.initialize();

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item-click listeners on the toolbarap toolbar so its buttons raise item-click
        // events to this plugin.
        addItemClickListeners(KEY_TOOLBARAP);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {

        RequestContext.get();
    }

    public void afterCreateNewData(EventObject e) {
        log.info("");

        // Turns off the control with key submit on the view once the new record exists.
        getView().setEnable(Boolean.FALSE, "submit");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        RequestContext.get();

        // Only Donothing sources are handled; for those the operation key is logged, and any other
        // operation type is ignored.
        if (source instanceof Donothing) {
            String operateKey = ((Donothing) source).getOperateKey();
            log.info(operateKey);

        }
    }

}
