/*
 * Immutable category row: id, display name and the number of items in it.
 */
package catalog;

public final class Category {
    public final String id, name;
    public final int count;

    public Category(String id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }
}
