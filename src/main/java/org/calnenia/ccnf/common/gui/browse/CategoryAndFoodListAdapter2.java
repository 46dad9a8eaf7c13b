/*
 * Binds a paged list of categories, foods and other entries to browse rows, and handles the
 * favorite-star and edit buttons on each row. The constructor takes a snapshot of preferences and
 * edition and, only while FoodDisplay reports no names set, gives it localized nutrient names.
 * onBindBasicItemView picks the icon, label style, action icon and up to three text lines for each
 * entry type, and stores the row position as view tags that toggleFavorite and openEditor read
 * back on click. Category names arrive later through a data-access callback, and entries backed by
 * another database start an update thread registered with the activity. Each read of the shared
 * item list in this class synchronizes on that list.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galvovik.listview.AbstractPagingBaseAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.ICancelableThread;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.logic.display.FoodDisplay;
import org.calnenia.ccnf.common.logic.display.FoodIconResolver;
import org.calnenia.ccnf.common.logic.data.CategoryLoader;
import org.calnenia.ccnf.common.logic.data.FoodMarkerResolver;
import org.calnenia.ccnf.common.logic.data.FoodEditability;
import org.calnenia.ccnf.common.logic.data.PurineConverter;
import org.calnenia.ccnf.common.logic.data.FoodKindChecker;
import org.calnenia.ccnf.common.gui.dataedit.EditFoodActivity2;
import org.calnenia.ccnf.common.gui.dataedit.EditRecipeActivity;
import org.calnenia.ccnf.common.gui.util.ImageResourceMapper;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.INameProvider;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;

/**
 * Adapter for browse and search result rows; the browseMode flag picks between the two behaviours.
 */
class CategoryAndFoodListAdapter2
    extends AbstractPagingBaseAdapter2<NameProviderWithFavorite, LabelAndSomethingViewHolder2>
{

  /**
   * Log tag.
   */
  private static final String TAG = CategoryAndFoodListAdapter2.class.getName ();

  /**
   * Source of the app context, preferences, data access, string resources and the shared
   * delayed-thread list; also starts the editor activities.
   */
  private final AbstractBrowseDatabaseActivity<?> activity;

  /**
   * Only passed to the update threads started for entries backed by another database.
   */
  private final AbstractBrowseDatabaseFragment<?> fragment;

  /**
   * Click handler for a whole row; the star and edit buttons have their own listeners set in
   * createNewViewHolderInstance.
   */
  private final View.OnClickListener onClickListener;

  /**
   * Read once in the constructor, so a preference change only shows in a new adapter.
   */
  private final EnergyUnit prefsEnergyUnit;

  /**
   * Also fixed at construction and passed to FoodDisplay.getNutritionText for every food row.
   */
  private final boolean isCarbsIncludeFiber;

  private final CcnfPreferences prefs;

  private final CcnfEdition edition;

  /**
   * When true, category names are not loaded for food rows and BrowseListOtherDbUpdateThread is
   * used; otherwise SearchListOtherDbUpdateThread is used.
   */
  private final boolean browseMode;

  CategoryAndFoodListAdapter2 (final AbstractBrowseDatabaseActivity<?> activity, final AbstractBrowseDatabaseFragment<?> fragment,
      final View.OnClickListener onClickListener, final boolean browseMode, final List<NameProviderWithFavorite> entries)
  {
    // The entries are copied into a new ArrayList, so later changes to the caller's list do not
    // reach the adapter.
    super (new ArrayList<> (entries));
    // All three collaborators are required; the method calls below would fail on null, so they are
    // rejected early with IllegalArgumentException.
    if (activity == null)
    {
      throw new IllegalArgumentException ("activity was null"); //$NON-NLS-1$
    }
    if (fragment == null)
    {
      throw new IllegalArgumentException ("fragment was null"); //$NON-NLS-1$
    }
    if (onClickListener == null)
    {
      throw new IllegalArgumentException ("onClickListener was null"); //$NON-NLS-1$
    }

    this.activity = activity;
    this.fragment = fragment;
    this.onClickListener = onClickListener;
    this.browseMode = browseMode;
    this.prefs = activity.getAppContext ().getPreferences ();
    this.prefsEnergyUnit = this.prefs.getEnergyUnit (activity);
    this.isCarbsIncludeFiber = this.prefs.isCarbsIncludeFiber (activity);
    this.edition = activity.getAppContext ().getEdition ();

    // FoodDisplay holds the nutrient names outside this instance, so only the first adapter built
    // while they are unset supplies them. The salt/natrium and purine/uric-acid labels therefore
    // follow the preferences at that moment.
    if (!FoodDisplay.areNutritionNamesSet ())
    {
      final CcnfPreferences prefs = activity.getAppContext ().getPreferences ();

      final Map<FoodValueIndices, String> names = new HashMap<FoodValueIndices, String> ();

      names.put (FoodValueIndices.INDEX_ENERGY, activity.getString (R.string.browse_nutritionname_energy));
      names.put (FoodValueIndices.INDEX_PROTEIN, activity.getString (R.string.browse_nutritionname_protein));
      names.put (FoodValueIndices.INDEX_CARB, activity.getString (R.string.browse_nutritionname_carb));
      names.put (FoodValueIndices.INDEX_SUGAR, activity.getString (R.string.browse_nutritionname_sugar));
      names.put (FoodValueIndices.INDEX_FAT, activity.getString (R.string.browse_nutritionname_fat));
      names.put (FoodValueIndices.INDEX_SFA, activity.getString (R.string.browse_nutritionname_sfa));
      names.put (FoodValueIndices.INDEX_MUFA, activity.getString (R.string.browse_nutritionname_mufa));
      names.put (FoodValueIndices.INDEX_PUFA, activity.getString (R.string.browse_nutritionname_unsatfat));
      names.put (FoodValueIndices.INDEX_CHOLESTEROL, activity.getString (R.string.browse_nutritionname_cholesterol));
      names.put (FoodValueIndices.INDEX_FIBER, activity.getString (R.string.browse_nutritionname_fiber));
      // The same index holds the natrium value; only the label changes with the salt preference.
      if (prefs.isSalt (activity))
      {
        names.put (FoodValueIndices.INDEX_NATRIUM, activity.getString (R.string.browse_nutritionname_salt));
      }
      else
      {
        names.put (FoodValueIndices.INDEX_NATRIUM, activity.getString (R.string.browse_nutritionname_natrium));
      }
      names.put (FoodValueIndices.INDEX_WATER, activity.getString (R.string.browse_nutritionname_water));
      names.put (FoodValueIndices.INDEX_ALCOHOL, activity.getString (R.string.browse_nutritionname_alcohol));
      names.put (FoodValueIndices.INDEX_POTASSIUM, activity.getString (R.string.browse_nutritionname_potassium));
      names.put (FoodValueIndices.INDEX_CALCIUM, activity.getString (R.string.browse_nutritionname_calcium));
      names.put (FoodValueIndices.INDEX_IRON, activity.getString (R.string.browse_nutritionname_iron));
      names.put (FoodValueIndices.INDEX_IODINE, activity.getString (R.string.browse_nutritionname_iodine));
      names.put (FoodValueIndices.INDEX_MAGNESIUM, activity.getString (R.string.browse_nutritionname_magnesium));
      names.put (FoodValueIndices.INDEX_ZINC, activity.getString (R.string.browse_nutritionname_zinc));
      names.put (FoodValueIndices.INDEX_VITAMIN_A, activity.getString (R.string.browse_nutritionname_vitamin_a));
      names.put (FoodValueIndices.INDEX_VITAMIN_E, activity.getString (R.string.browse_nutritionname_vitamin_e));
      names.put (FoodValueIndices.INDEX_FOLIC_ACID, activity.getString (R.string.browse_nutritionname_folic_acid));
      names.put (FoodValueIndices.INDEX_VITAMIN_B1, activity.getString (R.string.browse_nutritionname_vitamin_b1));
      names.put (FoodValueIndices.INDEX_VITAMIN_B2, activity.getString (R.string.browse_nutritionname_vitamin_b2));
      names.put (FoodValueIndices.INDEX_VITAMIN_B3, activity.getString (R.string.browse_nutritionname_vitamin_b3));
      names.put (FoodValueIndices.INDEX_VITAMIN_B6, activity.getString (R.string.browse_nutritionname_vitamin_b6));
      names.put (FoodValueIndices.INDEX_VITAMIN_B12, activity.getString (R.string.browse_nutritionname_vitamin_b12));
      names.put (FoodValueIndices.INDEX_VITAMIN_C, activity.getString (R.string.browse_nutritionname_vitamin_c));
      names.put (FoodValueIndices.INDEX_VITAMIN_D, activity.getString (R.string.browse_nutritionname_vitamin_d));
      names.put (FoodValueIndices.INDEX_CHLORINE, activity.getString (R.string.browse_nutritionname_chlorine));
      names.put (FoodValueIndices.INDEX_PHOSPHOR, activity.getString (R.string.browse_nutritionname_phosphor));
      names.put (FoodValueIndices.INDEX_VITAMIN_K, activity.getString (R.string.browse_nutritionname_vitamin_k));
      names.put (FoodValueIndices.INDEX_FRUCTOSE, activity.getString (R.string.browse_nutritionname_fructose));
      names.put (FoodValueIndices.INDEX_STARCH, activity.getString (R.string.browse_nutritionname_starch));
      names.put (FoodValueIndices.INDEX_VITAMIN_B5, activity.getString (R.string.browse_nutritionname_vitamin_b5));
      if (prefs.isPurine (activity))
      {
        names.put (FoodValueIndices.INDEX_PURINE, activity.getString (R.string.browse_nutritionname_purine));
      }
      else
      {
        names.put (FoodValueIndices.INDEX_PURINE, activity.getString (R.string.browse_nutritionname_uricacid));
      }

      // Sets the names that getNutritionText uses when it builds the second text line of a food
      // row.
      FoodDisplay.setNutritionNames (activity, names);
    }

  }

  /**
   * Flips the favorite state of the food at the position stored in the star's tag, updates the
   * star at once, then inserts or deletes the favorite through data access. Non-food entries are
   * ignored.
   */
  private void toggleFavorite (final boolean isWorld, final boolean isPurine, final View clickedView)
  {
    // The tag is the Integer set at the end of onBindBasicItemView. A missing tag or one outside
    // the item count, for example after the list shrank, makes the click do nothing.
    final Integer timPosition = (Integer) clickedView.getTag ();
    if (timPosition != null)
    {
      final int intPosition = timPosition.intValue ();
      if ((intPosition >= 0) && (intPosition < getItemCount ()))
      {
        final NameProviderWithFavorite item;
        synchronized (this.items)
        {
          item = this.items.get (intPosition);
        }
        final IIdProvider idProvider = item.getNameProvider ();
        if (idProvider instanceof Food)
        {
          final long id = idProvider.getId ();
          // In the world and purine editions a food made from a recipe is kept in the
          // list-favorite store; every other food uses the food-favorite store. For example, in
          // another edition a recipe food still goes to the food store.
          final boolean isList = (isWorld || isPurine) && ((Food) idProvider).isVirtualFromRecipe ();
          final boolean newFavorite = !item.isFavorite ();
          // The in-memory flag and the star image change before the data-access call, so the row
          // is correct when it is next bound from the same item.
          item.setFavorite (newFavorite);
          clickedView.setBackgroundResource (newFavorite ? R.drawable.star_yellow : R.drawable.star_grey);
          if (newFavorite)
          {
            final Favorite favData = new Favorite ();
            favData.setId (id);
            if (isList)
            {
              this.activity.getAppContext ().getDataAccess ().insertListFavorite (this.activity, new DefaultDataAccessCallbackWithoutErrorCheck<> (), favData,
                  false);
            }
            else
            {
              this.activity.getAppContext ().getDataAccess ().insertFoodFavorite (this.activity, new DefaultDataAccessCallbackWithoutErrorCheck<> (), favData,
                  false);
            }
          }
          else
          {
            if (isList)
            {
              this.activity.getAppContext ().getDataAccess ().deleteListFavorite (this.activity, new DefaultDataAccessCallbackWithoutErrorCheck<> (), id);
            }
            else
            {
              this.activity.getAppContext ().getDataAccess ().deleteFoodFavorite (this.activity, new DefaultDataAccessCallbackWithoutErrorCheck<> (), id);
            }
          }
        }
      }
    }
  }

  /**
   * Opens the recipe or food editor for the food at the tagged position, passing its id as
   * "extraFoodId" and 1118 as the request code. Deleted foods and non-food entries are ignored.
   */
  private void openEditor (final boolean isWorld, final boolean isPurine, final View clickedView)
  {
    final Integer timPosition = (Integer) clickedView.getTag ();
    if (timPosition != null)
    {
      final int intPosition = timPosition.intValue ();
      if ((intPosition >= 0) && (intPosition < getItemCount ()))
      {
        final NameProviderWithFavorite item;
        synchronized (this.items)
        {
          item = this.items.get (intPosition);
        }
        final INameProvider xxx = item.getNameProvider ();
        if (xxx instanceof Food)
        {
          final Food food = (Food) xxx;
          if (!food.isDeleted ())
          {
            // Outside the world and purine editions only editable foods open. Whether the food has
            // recipe data is unknown here, so it is asked from data access and the editor is
            // chosen in the callback.
            if (!isWorld && !isPurine)
            {
              if (food.isEditable ())
              {
                final IDataAccessCallback<Boolean> callback = new IDataAccessCallback<Boolean> ()
                {

                  @Override
                  public void onFailure (final IDataAccessError error)
                  {
                    CategoryAndFoodListAdapter2.this.activity.handleDataAccessError (error);
                  }

                  @Override
                  public void onSuccess (final Boolean result)
                  {
                    // A null answer is treated as a failure and goes to the activity's data-access
                    // error handling instead of opening an editor.
                    if (result == null)
                    {
                      onFailure (new UnknownDataAccessError ());
                    }
                    else
                    {
                      final Intent intent;
                      // True means recipe data exists for this id, so the recipe editor opens;
                      // false opens the plain food editor.
                      if (result.booleanValue ())
                      {
                        intent = new Intent (CategoryAndFoodListAdapter2.this.activity, EditRecipeActivity.class);
                      }
                      else
                      {
                        intent = new Intent (CategoryAndFoodListAdapter2.this.activity, EditFoodActivity2.class);
                      }
                      intent.putExtra ("extraFoodId", food.getId ()); //$NON-NLS-1$
                      CategoryAndFoodListAdapter2.this.activity.startActivityForResult (intent, 1118);
                    }
                  }

                  // Returning true asks for onSuccess on the UI thread, where the activity is
                  // started.
                  @Override
                  public boolean callOnSuccessFromUiThread ()
                  {
                    return true;
                  }

                  @Override
                  public void onCancelled ()
                  {
                    // nothing to do
                  }
                };
                this.activity.getAppContext ().getDataAccess ().existsRecipeData (this.activity, callback, Long.valueOf (food.getId ()));
              }
            }
            else
            {
              // In the world edition a food in the user-defined id range that is not made from a
              // recipe opens no editor.
              if (isWorld && IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains (food.getId ()) && !food.isVirtualFromRecipe ())
              {
                return;
              }
              final Intent intent;
              // In these editions the recipe flag on the food decides the editor directly, with no
              // data-access query and no editability check.
              if (food.isVirtualFromRecipe ())
              {
                intent = new Intent (this.activity, EditRecipeActivity.class);
              }
              else
              {
                intent = new Intent (this.activity, EditFoodActivity2.class);
              }
              intent.putExtra ("extraFoodId", food.getId ()); //$NON-NLS-1$
              this.activity.startActivityForResult (intent, 1118);
            }
          }
        }
      }
    }
  }

  /**
   * Every row, including the footer, is inflated from browse_row.
   */
  @Override
  protected int getItemLayoutResId ()
  {
    return R.layout.browse_row;
  }

  @Override
  protected LabelAndSomethingViewHolder2 createNewFooterViewHolderInstance (final View view)
  {
    // The footer holder is built without the extra child views, so the getSomething slots are used
    // only by item rows.
    return new LabelAndSomethingViewHolder2 (view);
  }

  @Override
  protected LabelAndSomethingViewHolder2 createNewViewHolderInstance (final View view)
  {
    // The edition flags are computed once per holder and captured by the two lambdas below.
    final boolean world = CcnfEdition.WORLD.equals (this.edition);
    final boolean purine = CcnfEdition.PURINE.equals (this.edition);
    // The bind code uses the slots in the order of these ids: 0 star button, 1 edit/marker button,
    // 2 icon, 3 category line, 4 nutrition line, 5 brand line.
    final LabelAndSomethingViewHolder2 result = new LabelAndSomethingViewHolder2 (view, R.id.button, R.id.edit, R.id.icon, R.id.categoryLabel, R.id.nutritionLabel,
        R.id.brandLabel);

    // Listeners are attached once per holder; they read the position from the clicked view's tag,
    // so a recycled holder acts on its current entry.
    result.getSomething (0).setOnClickListener (clickedView -> toggleFavorite (world, purine, clickedView));
    result.getSomething (1).setOnClickListener (clickedView -> openEditor (world, purine, clickedView));

    view.setOnClickListener (this.onClickListener);
    return result;
  }

  /**
   * Picks the row's look by entry type. NameProviderWithIcon rows are italic, and grey when
   * flagged; categories use their mapped image; foods get the star, action icon and up to three
   * lines; any other entry shows data_error in italic. Shared views are then set up and, if
   * needed, an update thread starts.
   */
  @Override
  public void onBindBasicItemView (final LabelAndSomethingViewHolder2 viewHolder, final int position)
  {
    final NameProviderWithFavorite item;
    synchronized (this.items)
    {
      item = this.items.get (position);
    }

    final INameProvider xxx = item.getNameProvider ();
    // The category view remembers which entry it is bound to.
    viewHolder.getSomething (3).setTag (xxx);

    final int textColor;
    final int iconImage;
    final int actionImage;
    boolean isFavorite = false;
    boolean showFavorite = false;
    final String line1;
    final String line2;
    final String line3;
    final int labelStyle;

    // This test is on the wrapper item, not on its name provider, so an icon entry wins over a
    // Category or Food it may wrap.
    if (item instanceof NameProviderWithIcon)
    {
      final NameProviderWithIcon xxxx = (NameProviderWithIcon) item;
      textColor = xxxx.isGray () ? Color.GRAY : Color.BLACK;
      iconImage = xxxx.getIconResourceId ();
      line1 = null;
      line2 = null;
      line3 = null;
      actionImage = 0;
      labelStyle = Typeface.ITALIC;
    }
    else if (xxx instanceof Category)
    {
      final Category category = (Category) xxx;
      actionImage = 0;
      labelStyle = Typeface.NORMAL;
      line1 = null;
      line2 = null;
      line3 = null;
      textColor = Color.BLACK;
      final String imageName = category.getImageName ();
      // The icon comes from the category's image name through ImageResourceMapper.
      iconImage = ImageResourceMapper.getInstance ().getResourceId (this.activity, imageName);
    }
    else if (xxx instanceof Food)
    {
      final Food food = (Food) xxx;
      // Lists are foods that FoodKindChecker marks as lists; they show an entry count instead of
      // nutrition text.
      final boolean isList = FoodKindChecker.isList (food);
      textColor = Color.BLACK;
      labelStyle = Typeface.NORMAL;

      final boolean isPurine = CcnfEdition.PURINE.equals (this.edition);

      iconImage = FoodIconResolver.getIconResourceId (food, isList, this.edition);

      // The star shows for every food in the world and purine editions; elsewhere recipe-made
      // foods get none, which matches toggleFavorite using list favorites only in those two
      // editions.
      showFavorite = (CcnfEdition.WORLD.equals (this.edition) || isPurine || !food.isVirtualFromRecipe ());
      isFavorite = item.isFavorite ();

      if (!food.isDeleted ())
      {
        if (FoodEditability.INSTANCE.showsEditIcon (food, this.edition))
        {
          actionImage = R.drawable.ic_mode_edit_grey;
        }
        else
        {
          final FoodMarkerResolver foodMarkerResolver = FoodMarkerResolver.getInstance ();
          final AbstractCalneNiaActivity activity = this.activity;
          final ICcnfAppContext ccnfAppContext = (ICcnfAppContext) activity.getAppContext ();
          final long foodId = food.getId ();
          actionImage = foodMarkerResolver.getMarkerResourceId (activity, ccnfAppContext, foodId);
        }
      }
      else
      {
        actionImage = 0;
      }

      final boolean reviewed = food.isReviewed ();
      // A food counts as reviewed when flagged, when the edition is not world, or when its id is
      // from 100001 to 300000. For example, an unreviewed world food with id 250000 shows as
      // reviewed, but with id 50 it gets the verification-pending prefix.
      final boolean showAsReviewed = reviewed || (CcnfEdition.WORLD != this.edition) || (food.getId () >= 100001) && (food.getId () < 300001);
      final boolean displayIsNotReviewed = !showAsReviewed;

      final long categoryId = food.getCategoryId ();
      // Category names are loaded only for foods with a positive category id outside browse mode.
      if ((categoryId > 0) && !this.browseMode)
      {

        final TextView catTextView = (TextView) viewHolder.getSomething (3);

        final IDataAccessCallback<String> callback = new IDataAccessCallback<String> ()
        {

          @SuppressLint("SetTextI18n")
          private void displayCategoryName (final String categoryName)
          {
            // Results that arrive after the activity starts finishing are dropped.
            if (CategoryAndFoodListAdapter2.this.activity.isFinishing ())
            {
              return;
            }
            // The view may have been recycled for another entry meanwhile.
            if (catTextView.getTag () != food)
            {
              return;
            }

            // A failed load passes null here, so the category line is hidden the same way as for
            // an empty name.
            if (Util.isNullOrEmpty (categoryName))
            {
              catTextView.setVisibility (View.GONE);
            }
            else
            {
              catTextView.setVisibility (View.VISIBLE);
              if (displayIsNotReviewed)
              {
                catTextView.setText (CategoryAndFoodListAdapter2.this.activity.getText (R.string.display_verification_pending) + " | " + categoryName);
              }
              else
              {
                catTextView.setText (categoryName);
              }
            }
          }

          @Override
          public void onFailure (final IDataAccessError error)
          {
            displayCategoryName (null);
          }

          @Override
          public void onSuccess (final String result)
          {
            displayCategoryName (result);
          }

          @Override
          public boolean callOnSuccessFromUiThread ()
          {
            return true;
          }

          @Override
          public void onCancelled ()
          {
            // nothing to do
          }
        };
        // The load runs asynchronously; until the callback arrives, the line holds the blank
        // placeholder set next.
        CategoryLoader.getInstance (this.activity, this.prefs).loadCategoryName (this.activity, callback, Long.valueOf (categoryId));
        line1 = " ";
      }
      else
      {
        line1 = null;
      }

      if (isList)
      {
        final String comment = food.getComment ();
        int num;
        try
        {
          // The food comment stores the list's entry count. A null or non-numeric comment becomes
          // -1, which like 0 shows the empty-list text.
          num = comment != null ? Integer.parseInt (comment.trim ()) : -1;
        }
        catch (final NumberFormatException e)
        {
          num = -1;
        }

        final StringBuilder str = new StringBuilder ();
        str.append (this.activity.getString (R.string.browse_name_list));
        str.append (", ");
        // For example, comment " 3 " parses to 3, so the line is the list label, ", ", "3", a
        // space and the plural entries string; "1" uses the singular string instead.
        if (num <= 0)
        {
          str.append (this.activity.getString (R.string.browse_name_list_empty));
        }
        else if (num == 1)
        {
          str.append (comment.trim ());
          str.append (' ');
          str.append (this.activity.getString (R.string.browse_name_list_entry));
        }
        else
        {
          str.append (comment.trim ());
          str.append (' ');
          str.append (this.activity.getString (R.string.browse_name_list_entries));
        }
        line2 = str.toString ();
        line3 = null;
      }
      else
      {
        final String brand = food.getBrand ();
        // A non-blank brand is shown trimmed; otherwise natural products get their own label, and
        // other foods have no third line.
        if (!Util.isNullOrTrimEmpty (brand))
        {
          line3 = brand.trim ();
        }
        else if (food.isNaturalProduct ())
        {
          line3 = this.activity.getString (R.string.browse_natural_product);
        }
        else
        {
          line3 = null;
        }
        final double purineValue;
        // Only the purine edition shows a purine value: the raw value when the purine preference
        // is set, otherwise converted with PurineConverter.toUricAcid. Other editions pass -1.0.
        if (isPurine)
        {
          final boolean isPrefsPurine = this.prefs.isPurine (this.activity);
          purineValue = isPrefsPurine ? food.getValue (FoodValueIndices.INDEX_PURINE) : PurineConverter.toUricAcid (food.getValue (FoodValueIndices.INDEX_PURINE));
        }
        else
        {
          purineValue = -1.0;
        }
        // The nutrition text also receives whether a brand line exists.
        line2 = FoodDisplay.getNutritionText (this.edition, food, (line3 != null), purineValue, this.prefsEnergyUnit, this.isCarbsIncludeFiber);
      }
    }
    else
    {
      textColor = Color.BLACK;
      iconImage = R.drawable.data_error;
      actionImage = 0;
      line1 = null;
      line2 = null;
      line3 = null;
      labelStyle = Typeface.ITALIC;
    }

    viewHolder.getLabel ().setTextColor (textColor);
    viewHolder.getLabel ().setTypeface (null, labelStyle);
    viewHolder.getLabel ().setText (xxx.getName ());

    // An unknown icon id throws Resources.NotFoundException; it is caught and logged so the rest
    // of the row still binds.
    try
    {
      viewHolder.getSomething (2).setBackgroundResource (iconImage);
    }
    catch (final Resources.NotFoundException xxxx)
    {
      Log.e (TAG, "Unable to find resource for ID " + iconImage); //$NON-NLS-1$
    }

    int favResId;
    favResId = isFavorite ? R.drawable.star_yellow : R.drawable.star_grey;
    viewHolder.getSomething (0).setBackgroundResource (favResId);
    viewHolder.getSomething (0).setVisibility (showFavorite ? View.VISIBLE : View.GONE);

    // A zero action image hides the button; otherwise the drawable becomes its background.
    if (actionImage != 0)
    {
      viewHolder.getSomething (1).setVisibility (View.VISIBLE);
      viewHolder.getSomething (1).setBackgroundResource (actionImage);
    }
    else
    {
      viewHolder.getSomething (1).setVisibility (View.GONE);
    }

    if (line1 == null)
    {
      viewHolder.getSomething (3).setVisibility (View.GONE);
    }
    else
    {
      // A blank placeholder does not overwrite text on a category view that is already visible, so
      // a recycled row keeps its text until the callback replaces or hides it. On a hidden view
      // the placeholder is written, then the view is shown.
      if (!Util.isTrimEmpty (line1) || (viewHolder.getSomething (3).getVisibility () != View.VISIBLE))
      {
        ((TextView) viewHolder.getSomething (3)).setText (line1);
      }
      viewHolder.getSomething (3).setVisibility (View.VISIBLE);
    }

    if (line2 == null)
    {
      viewHolder.getSomething (4).setVisibility (View.GONE);
    }
    else
    {
      viewHolder.getSomething (4).setVisibility (View.VISIBLE);
      ((TextView) viewHolder.getSomething (4)).setText (line2);
    }

    if (line3 == null)
    {
      viewHolder.getSomething (5).setVisibility (View.GONE);
    }
    else
    {
      viewHolder.getSomething (5).setVisibility (View.VISIBLE);
      ((TextView) viewHolder.getSomething (5)).setText (line3);
    }

    // remember the position for the click handlers
    viewHolder.getLabel ().setTag (Integer.valueOf (position));
    // The star and edit buttons get the same position tag that toggleFavorite and openEditor check
    // against the item count.
    viewHolder.getSomething (0).setTag (Integer.valueOf (position));
    viewHolder.getSomething (1).setTag (Integer.valueOf (position));

    // run extra threads if required
    if (xxx instanceof FakeNameProviderOtherDb)
    {
      final FakeNameProviderOtherDb fnpodb = (FakeNameProviderOtherDb) xxx;
      // A negative entry count means the count is still unknown; the running flag is set before
      // the thread starts, so rebinding the same entry starts no second query.
      if (fnpodb.getNumEntries () < 0)
      {
        if (!fnpodb.isQueryIsRunning ())
        {
          fnpodb.setQueryIsRunning (true);
          final ICancelableThread thread;
          if (this.browseMode)
          {
            // The thread gets the fragment and the wrapper item; browse mode picks the browse
            // variant, search mode the search variant.
            thread = new BrowseListOtherDbUpdateThread<NameProviderWithFavorite> (this.fragment, item);
          }
          else
          {
            thread = new SearchListOtherDbUpdateThread<NameProviderWithFavorite> (this.fragment, item);
          }
          // Each thread is added to the activity's shared delayed-thread list under that list's
          // lock before it starts.
          synchronized (this.activity.getDelayedThreads ())
          {
            this.activity.getDelayedThreads ().add (thread);
          }
          thread.start ();
        }
      }
    }
  }

}
