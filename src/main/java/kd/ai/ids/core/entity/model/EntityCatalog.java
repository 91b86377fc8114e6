/*
 * Describes one node of the domain model catalog, linked both ways: parentid names the parent
 * node's id, and children holds the lower nodes. Only object nodes carry an Entity; other nodes
 * return null from getEntity, so code walking the catalog must check before reading it. Lists
 * start null rather than empty.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

/**
 * 领域模型目录节点：业务云、应用、对象逐级嵌套，对象节点带实体
 */
public class EntityCatalog {

    private String id;

    /**
     * 上级节点 id
     */
    private String parentid;

    /**
     * 节点标识
     */
    private String key;

    /**
     * 显示文本
     */
    private String text;

    /**
     * 对象节点的实体，其他节点为空
     */
    private Entity entity;

    /**
     * 下级节点
     */
    private List<EntityCatalog> children;

    public EntityCatalog() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    /**
     * Stored as text; nothing here checks that it matches the node whose children include this
     * one.
     */
    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public List<EntityCatalog> getChildren() {
        return children;
    }

    public void setChildren(List<EntityCatalog> children) {
        this.children = children;
    }
}
