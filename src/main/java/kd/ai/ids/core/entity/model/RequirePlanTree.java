/*
 * Root of a requirement-plan dimension tree. It holds the top-level nodes and an ordered list of
 * dimension level keys. Only addLevel treats the levels as a set that skips duplicates; setLevels
 * and the live list from getLevels bypass that check.
 */
package kd.ai.ids.core.entity.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 需求计划维度树：顶层节点和已加入的维度层级（如 finvorgid、fwarehouseid、fcustid、fmaterialid）
 */
public class RequirePlanTree {

    private List<RequirePlanBase> children = new ArrayList<>();

    private List<String> levels = new ArrayList<>();

    public RequirePlanTree() {
    }

    public List<RequirePlanBase> getChildren() {
        return children;
    }

    public void setChildren(List<RequirePlanBase> children) {
        this.children = children;
    }

    public List<String> getLevels() {
        return levels;
    }

    public void setLevels(List<String> levels) {
        this.levels = levels;
    }

    public void addChild(RequirePlanBase child) {
        children.add(child);
    }

    /**
     * 加入一个层级，已有时不重复加入
     */
    public void addLevel(String level) {
        // The check scans the whole list. For example, adding "fcustid" twice leaves a single
        // entry.
        if (!levels.contains(level)) {
            levels.add(level);
        }
    }

    public boolean containsLevel(String level) {
        return levels.contains(level);
    }

    public void removeLevel(String level) {
        // Uses List.remove(Object), which removes only the first equal entry and does nothing if
        // the level is absent.
        levels.remove(level);
    }
}
