/*
 * Shows other apps as tappable cards inside a screen with a navigation drawer. getCardConfigList
 * picks the cards from the current edition and app store. When a card is tapped, clickedCard
 * receives its package name and opens that app's store page, trying the store app first and then
 * the Play web page. Failures are reported in a snackbar. No ads are shown, and the OK button
 * closes the screen.
 */
package org.calnenia.ccnf.common.gui.main;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.app.ClickableCardsFragment;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

/**
 * An activity recommending other apps to the user as clickable cards. Supports navigation drawer.
 */
public class RecommendedAppsActivity extends AbstractNavDrawerActivity
    implements ClickableCardsFragment.ClickableCardsCallbacks {

  /**
   * Shows the shared "no browser" error in a short multi-line snackbar; it is reached only when
   * neither the store app nor a browser could handle the link.
   */
  private void displayErrorNoBrowser() {
    SnackbarManager.show(
        Snackbar.with(this).type(SnackbarType.MULTI_LINE)
            .text(org.calnenia.android.common.R.string.error_nobrowser)
            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
            .animation(true),
        this);
  }

  /**
   * Returns true unconditionally, without any checks.
   */
  @Override
  protected boolean checkPurineTestPeriod() {
    return true;
  }

  /**
   * Reacts to a user click of a selected app.
   *
   * @param packageName package name of the clicked app
   */
  @Override
  public void clickedCard(String packageName) {
    // A null package name is ignored, so the tap does nothing.
    if (packageName != null) {
      AppStore appStore = getAppContext().getCurrentAppStore(this);
      String appUri = null;
      String webUrl = null;
      switch (appStore) {
        case GOOGLE:
          appUri = "market://details?id=" + packageName;
          webUrl = "https://play.google.com/store/apps/details?id=" + packageName;
          break;
        case SAMSUNG:
          appUri = "samsungapps://ProductDetail/" + packageName;
          break;
        default:
      }
      if (appUri != null) {
        try {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
          // Launches the store in a new task.
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
        } catch (ActivityNotFoundException anfe) {
          // Store app not found: Try to open in browser.
          if (webUrl != null) {
            // Only reachable for GOOGLE, the one case that sets webUrl.
            try {
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
              i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(i);
            } catch (ActivityNotFoundException anfe3) {
              // No browser found either: Show error message.
              displayErrorNoBrowser();
            } catch (SecurityException se) {
              // A SecurityException from the browser launch gets its own message, distinct from
              // the no-browser error.
              SnackbarManager.show(
                  Snackbar.with(this).type(SnackbarType.MULTI_LINE)
                      .text(org.calnenia.android.common.R.string.error_browser_security)
                      .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                      .animation(true),
                  this);
            }
          }
        }
      }
    }
  }

  @Override
  protected String getAdMobUnitId() {
    // No ad unit id, which matches supportsBannerAds returning false.
    return null;
  }

  /**
   * @return a list of card configurations, adjusted to the edition
   */
  @SuppressLint("WrongConstant")
  @Override
  public List<ClickableCardsFragment.CardConfig> getCardConfigList() {
    // The edition and the store together decide which cards appear and in what order.
    final CcnfEdition edition = getAppContext().getEdition();
    final AppStore appStore = getAppContext().getCurrentAppStore(this);

    // The capacity of 3 matches the most cards that can be added.
    final List<ClickableCardsFragment.CardConfig> cardConfigList = new ArrayList<>(3);
    // The app's own edition is never recommended to itself. A FULL edition on Google gets the gout
    // and w2gpx cards; a PURINE edition on Samsung gets only the full card.
    if (!CcnfEdition.FULL.equals(edition)) {
      cardConfigList.add(
          new ClickableCardsFragment.CardConfig(
              R.drawable.logo_full,
              R.string.recommended_apps_ccnf_title,
              R.string.recommended_apps_ccnf_message,
              "org.calnenia.ccnf.app"));
    }
    if (!CcnfEdition.PURINE.equals(edition)) {
      cardConfigList.add(
          new ClickableCardsFragment.CardConfig(
              R.drawable.logo_gout,
              R.string.recommended_apps_gout_title,
              R.string.recommended_apps_gout_message,
              "org.calnenia.ccnf.gout2"));
    }
    // The w2gpx card is offered only when the current store is Google Play.
    if (AppStore.GOOGLE.equals(appStore)) {
      cardConfigList.add(
          new ClickableCardsFragment.CardConfig(
              R.drawable.logo_w2gpx,
              R.string.recommended_apps_w2gpx_title,
              R.string.recommended_apps_w2gpx_message,
              "org.calnenia.withings2gpx"));
    }
    return cardConfigList;
  }

  @Override
  public long getDateForNextActivity() {
    return 0;
  }

  @Override
  protected int getMainLayoutId() {
    return R.id.mainLayout;
  }

  /**
   * Overridden to make the Ok button visible.
   */
  @Override
  public boolean isOkButtonVisible() {
    return true;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Logs lifecycle entry.
    devLog("RecommendedAppsActivity", "onCreate");

    // Set content view.
    setContentView(R.layout.recommended_apps_activity);

    // Toolbar & action bar.
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The title and support action bar are set only if the layout contains a toolbar.
    if (toolbar != null) {
      toolbar.setTitle(R.string.recommended_apps_title);
      setSupportActionBar(toolbar);
    }
    // Must run after setContentView, since the drawer IDs are looked up in the inflated layout.
    initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
  }

  /**
   * Let toggle also toggle navigation drawer.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // The drawer toggle gets the first chance to consume the item; if the toggle is null or does
    // not handle it, the superclass handles it.
    return (this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(item))
        || super.onOptionsItemSelected(item);
  }

  @Override
  public void pressedOkButton(final View view) {
    // OK simply closes this screen.
    finish();
  }

  @Override
  protected boolean supportsBannerAds() {
    // Banner ads are disabled here.
    return false;
  }

}
