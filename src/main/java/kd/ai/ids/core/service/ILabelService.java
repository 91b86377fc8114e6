package kd.ai.ids.core.service;

import kd.ai.ids.core.query.label.LabelQuery;
import kd.ai.ids.core.response.BaseResult;

/**
 * 标签服务：平台编码与 IDS 标签
 */
public interface ILabelService {

    /**
     * 当前部署所属子平台的编码，可能是以英文逗号分隔的多个编码
     */
    String getPlatformCode();

    /**
     * 在服务端新增或更新一个标签（类型、键、名称、启用状态）
     */
    BaseResult save(long orgId, LabelQuery labelQuery);
}
