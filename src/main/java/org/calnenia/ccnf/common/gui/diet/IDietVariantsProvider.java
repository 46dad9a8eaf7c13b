/*
 * Supplies DietVariantAdapter with a context, menu refresh and selection of variants by list
 * index.
 */
package org.calnenia.ccnf.common.gui.diet;

import android.content.Context;

public interface IDietVariantsProvider {

    Context getContext();

    void invalidateOptionsMenu();

    void unselectAllVariants();

    void selectVariant(int index);

}
