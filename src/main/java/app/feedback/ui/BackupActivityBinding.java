/*
 * Abstract data-binding holder for the backup_activity layout. It exposes the drawer and scroll
 * views as public fields and keeps the BackupViewModel for a subclass to bind. Its static inflate
 * methods build the concrete binding through ViewDataBinding.inflateInternal.
 */
package app.feedback.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import db.BackupViewModel;
import org.calnenia.ccnf.common.R;

public abstract class BackupActivityBinding extends ViewDataBinding {
  protected BackupViewModel viewModel;

  public final DrawerLayout drawerLayout;

  public final ScrollView scrollView;

  protected BackupActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout drawerLayout, ScrollView scrollView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.drawerLayout = drawerLayout;
    this.scrollView = scrollView;
  }

  public abstract void setViewModel(BackupViewModel viewModel);

  /**
   * Inflates with no parent and without attaching, using DataBindingUtil's default component. The
   * cast relies on the layout resolving to a BackupActivityBinding subclass.
   */
  public static BackupActivityBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static BackupActivityBinding inflate(LayoutInflater inflater, Object component) {
    return (BackupActivityBinding) ViewDataBinding.inflateInternal(inflater, R.layout.backup_activity, null, false, component);
  }
}
