package kd.ai.ids.core.service.impl;

import kd.ai.ids.core.service.IPredictTargetSchemeService;

/**
 * 预测目标方案服务：插件只取用，尚无调用的成员
 */
public class PredictTargetSchemeServiceImpl implements IPredictTargetSchemeService {
}
