/* Stand-in for the platform: an item of a list box. */
package kd.bos.entity;

public class ListboxItem {

    private final String id;
    private final String name;

    public ListboxItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return id + "=" + name;
    }
}
