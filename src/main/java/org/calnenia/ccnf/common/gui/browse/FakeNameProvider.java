package org.calnenia.ccnf.common.gui.browse;

import org.calnenia.ccnf.common.io.data.INameProvider;

/**
 * A list entry that stands for no database item, only for a text such as "Recently used" or
 * "No item found". Equal entries have equal texts.
 */
public class FakeNameProvider implements INameProvider {
    private final String name;

    public FakeNameProvider(String theName) {
        if (theName == null) throw new IllegalArgumentException("name was null");
        this.name = theName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return name.equals(((FakeNameProvider) o).name);
    }

    /** No database id: -1. */
    @Override
    public long getId() {
        return -1;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
