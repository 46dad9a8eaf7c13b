/*
 * Kinds of favorite items, each with a fixed numeric id; getKindForId converts a stored id back to
 * its constant.
 */
package org.calnenia.ccnf.common.io.data.server;

public enum WorldFavoriteKind {
    FOOD(0),
    LIST_OR_RECIPE(1),
    SPORT(2),
    PURINE_FOOD(20),
    PURINE_LIST_OR_RECIPE(21);

    private final int id;

    private WorldFavoriteKind(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The ids are not contiguous (0, 1, 2, 20, 21), so a value such as 3 returns null.
     */
    public static WorldFavoriteKind getKindForId(int id) {
        for (WorldFavoriteKind kind : WorldFavoriteKind.values()) {
            if (id == kind.getId()) {
                return kind;
            }
        }

        return null;
    }
}
