/*
 * Data holder for a forecast scheme's result setup: its id, its name and a list of result types.
 * Each of those types lists its own result fields.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

/**
 * 预测方案的结果配置：方案 id、名称和结果类型
 */
public class ResultConfig {

    /**
     * 预测方案 id
     */
    private String id;

    /**
     * 预测方案名称
     */
    private String name;

    /**
     * No empty list is created here, so the field stays null until set and callers must check it
     * before iterating.
     */
    private List<ResultType> resultTypeList;

    public ResultConfig() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ResultType> getResultTypeList() {
        return resultTypeList;
    }

    public void setResultTypeList(List<ResultType> resultTypeList) {
        this.resultTypeList = resultTypeList;
    }
}
