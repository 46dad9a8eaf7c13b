/*
 * Binds the shared browse-database fragment base to BrowseDatabaseViewModel and only adds a debug
 * log line when its view is created. Layout and list handling come from the base class.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BrowseDatabaseFragment extends AbstractBrowseDatabaseFragment<BrowseDatabaseViewModel> {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        this.devLog("BrowseDatabaseFragment", "onCreateView");
        return super.onCreateView(inflater, parent, savedInstanceState);
    }
}
