/*
 * Shows a success or tip notification at most once every two seconds per page cache, keeping the
 * last shown time in milliseconds as a string.
 */
package kd.ai.ids.plugin.tool;

import java.util.Date;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.response.BaseResult;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.service.KDDateUtils;

public class ShowTipsTools {
    private static final String KEY_SHOW_TIPS_LAST_TIME = "showTipsLastTime";

    public static void showTipNotificationOnceIn2Seconds(IdsPageCache cache, IFormView formView, String msg, Integer resultStatus) {
        Date now = KDDateUtils.now();
        String lastTime = cache.get(KEY_SHOW_TIPS_LAST_TIME);
        if (StringUtils.isNotEmpty(lastTime)) {
            long timestamp = Long.parseLong(lastTime);
            // Example: last shown at 1000 ms and now 2500 gives 1500, so the message is dropped;
            // at 3000 it shows.
            if (now.getTime() - timestamp < 2000) {
                return;
            }
        }
        if (resultStatus.intValue() == BaseResult.SUCCESS.intValue()) {
            formView.showSuccessNotification(msg);
        } else {
            formView.showTipNotification(msg);
        }
        // Only shown messages update the time, so suppressed calls don't extend the window.
        cache.put(KEY_SHOW_TIPS_LAST_TIME, now.getTime() + "");
    }

}
