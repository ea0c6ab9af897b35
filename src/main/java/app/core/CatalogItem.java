package app.core;

/**
 * One entry of the Windows item catalog: its name, optional category, kind (1 item, 2 weapon,
 * 3 attachment, 4 ammunition) and its size in grid cells.
 */
public final class CatalogItem {
    public final String name;
    public final String category;
    public final int slotType;
    public final int width;
    public final int height;

    public CatalogItem(String name, String category, int slotType, int width, int height) {
        this.name = name;
        this.category = category;
        this.slotType = slotType;
        this.width = width;
        this.height = height;
    }
}
