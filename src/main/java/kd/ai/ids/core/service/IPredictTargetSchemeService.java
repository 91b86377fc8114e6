package kd.ai.ids.core.service;

/**
 * 预测目标方案服务。插件只经 BaseFormPlugin/BaseListPlugin 的访问器取到它，尚未调用任何成员。
 */
public interface IPredictTargetSchemeService {
}
