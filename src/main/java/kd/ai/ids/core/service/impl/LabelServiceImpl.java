/*
 * Supplies the platform code used to look up data-app ids and posts label saves to the IDS server.
 */
package kd.ai.ids.core.service.impl;

import kd.ai.ids.core.query.label.LabelQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.ILabelService;

/**
 * 标签服务
 */
public class LabelServiceImpl extends AbstractIdsService implements ILabelService {

    /**
     * 平台编码取系统参数 ids.platform.code，默认 erp
     */
    @Override
    public String getPlatformCode() {
        return System.getProperty("ids.platform.code", "erp");
    }

    @Override
    public BaseResult save(long orgId, LabelQuery labelQuery) {
        // The whole label query is serialised as the body.
        return post(orgId, "/ids/ids/label/save", json(labelQuery));
    }
}
