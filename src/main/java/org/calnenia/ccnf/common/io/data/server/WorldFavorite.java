/*
 * Mutable pair of an item id and its WorldFavoriteKind; the fields stay 0 and null until the
 * setters are called.
 */
package org.calnenia.ccnf.common.io.data.server;

public class WorldFavorite {
    private long itemId;
    private WorldFavoriteKind kind;

    public long getItemId() {
        return itemId;
    }

    public WorldFavoriteKind getKind() {
        return kind;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setKind(WorldFavoriteKind kind) {
        this.kind = kind;
    }

}
