/*
 * Groups dashboards under one named node. children holds Dashboard beans by reference and has no
 * initial value, so a group read from JSON without children has a null list, not an empty one.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

/**
 * 仪表盘分组及其下的仪表盘
 */
public class DashboardGroup {

    private Long id;

    /**
     * 分组名称
     */
    private String fname;

    /**
     * 分组下的仪表盘
     */
    private List<Dashboard> children;

    public DashboardGroup() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public List<Dashboard> getChildren() {
        return children;
    }

    public void setChildren(List<Dashboard> children) {
        this.children = children;
    }
}
