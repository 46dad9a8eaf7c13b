/*
 * Shows the recipe being edited as a vertical list of its ingredients followed by one trailing
 * header row, hosted by an EditRecipeActivity. The fragment registers itself with the activity as
 * recipe, loading and state listener in onResume and removes itself in onStop. Each loading change
 * rebuilds the adapter from the activity's recipe and moves the shared-preference listener
 * registration from the old adapter to the new one. Scroll position and selected unit index
 * survive through the saved instance state and feed the next adapter and scroll restore. A row
 * click either opens the ingredient editor for that ingredient or asks the activity to add one.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.callbacks.RecipeListener;
import datetime.LoadingListener;
import datetime.StateListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.widget.BasePagingAdapter;
import org.calnenia.android.common.widget.DividerItemDecoration;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.Ingredient;

public class EditRecipeFragment extends AbstractCalneNiaFragment implements RecipeListener, LoadingListener, StateListener {
	
	/**
	 * Trailing list row labelled with the add-item string. It is created in onCreateView and
	 * appended after the recipe's ingredients on every rebuild in onLoadingChanged.
	 */
	private HeaderItem headerItem;
	/**
	 * First visible list position. It is captured in onSaveInstanceState and used again once
	 * loading finishes; it is 0 when no LinearLayoutManager is found.
	 */
	private int scrollPosition;
	
	/**
	 * Selected unit position handed to each new adapter. It is -1 when no state was saved or no
	 * adapter was attached when state was saved.
	 */
	protected int amountUnitIndex = -1;
	
	/**
	 * These static accessors let the nested click listener reach the private host and list lookups
	 * through its weak fragment reference.
	 */
	@Nullable
	static EditRecipeActivity activityOf(final EditRecipeFragment fragment) {
		return fragment.getHostActivity();
	}
	
	@Nullable
	static RecyclerView listViewOf(final EditRecipeFragment fragment) {
		return fragment.getListView();
	}
	
	@Nullable
	private EditRecipeActivity getHostActivity() {
		// The result is null before attach or after detach. A host of any other activity type
		// makes the cast throw ClassCastException.
		return (EditRecipeActivity) getActivity();
	}
	
	@Nullable
	private RecyclerView getListView() {
		return findViewById(android.R.id.list);
	}
	
	/**
	 * amountUnitIndex is read when this is called, so an index restored in onCreateView reaches
	 * the first adapter and every later rebuild.
	 */
	protected RecipeAdapterBase createAdapter(final List<Ingredient> list) {
		final EditRecipeActivity host = getHostActivity();
		
		return new RecipeAdapterBase(host, new AddItemClickListener(this), list, amountUnitIndex);
	}
	
	@Override
	protected boolean supportsAds() {
		return false;
	}
	
	@Override
	protected String getAdMobUnitId() {
		return null;
	}
	
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final EditRecipeActivity activity = getHostActivity();
		// While the host is missing or finishing, no view is created, so later getListView lookups
		// find nothing.
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		devLog("EditRecipeFragment", "onCreateView");
		
		// Reads the keys written by onSaveInstanceState. The defaults 0 and -1 apply when a key is
		// absent.
		if (savedInstanceState != null) {
			this.scrollPosition = savedInstanceState.getInt("scrollIndex", 0);
			this.amountUnitIndex = savedInstanceState.getInt("amountUnitIndex", -1);
		}
		this.headerItem = new HeaderItem(getString(R.string.add_list_additem));
		
		final View v = inflater.inflate(R.layout.add_recipe_fragment, container, false);
		setFragmentView(v);
		
		// rv is used without a null check, so the inflated layout must provide this list view.
		final RecyclerView rv = getListView();
		
		final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		// The saved position is applied later, in restoreListScrollPosition, once the loaded rows
		// exist.
		layoutManager.scrollToPosition(0);
		rv.setLayoutManager(layoutManager);
		rv.addItemDecoration(new DividerItemDecoration(activity, 1));
		
		// The list starts empty. The ingredients and header row arrive in onLoadingChanged.
		rv.setAdapter(createAdapter(Collections.EMPTY_LIST));
		
		return v;
	}
	
	private void updateAmountUnitIndex() {
		final RecipeAdapterBase headerListAdapter = getListAdapter();
		if (headerListAdapter == null) {
			amountUnitIndex = -1;
		} else {
			amountUnitIndex = headerListAdapter.getSelectedUnitPosition();
		}
	}
	
	private void restoreListScrollPosition() {
		final RecyclerView rv = getListView();
		if (rv != null) {
			final RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
			final RecyclerView.Adapter<?> adapter = rv.getAdapter();
			if (layoutManager != null && adapter != null) {
				final int itemCount = adapter.getItemCount();
				// Skips NO_POSITION, which is -1, and any index past the end. For example, a saved
				// position of 12 with 5 items leaves the list where it is.
				if (this.scrollPosition != RecyclerView.NO_POSITION && this.scrollPosition < itemCount) {
					layoutManager.scrollToPosition(this.scrollPosition);
				}
			}
		}
	}
	
	private void storeListScrollPosition() {
		// Reset first, so a missing view or layout manager stores 0 instead of a stale position.
		this.scrollPosition = 0;
		final RecyclerView rv = getListView();
		if (rv != null) {
			final RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
			if (layoutManager instanceof LinearLayoutManager) {
				this.scrollPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		final EditRecipeActivity activity = getHostActivity();
		if (activity != null) {
			// The registration is dropped here because the adapter goes away with the list view.
			final RecipeAdapterBase headerListAdapter = getListAdapter();
			if (headerListAdapter != null) {
				activity.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(activity, headerListAdapter);
			}
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onStateChanged(final boolean dataLoaded, final boolean recipeChosen) {
		// The save button shows only while a recipe is chosen. dataLoaded does not affect it.
		final FloatingActionButton fab = findViewById(R.id.fab_save_recipe);
		if (fab != null) {
			if (recipeChosen) {
				fab.show();
			} else {
				fab.hide();
			}
		}
	}
	
	@Override
	public void onLoadingChanged(final boolean loadingFinished) {
		final EditRecipeActivity activity = getHostActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final Recipe recipe = activity.getRecipe();
		if (recipe == null) {
			return;
		}
		// A copy keeps the header row out of the recipe's own item list.
		final List<Ingredient> list = new ArrayList<>(recipe.getItems());
		list.add(this.headerItem);
		
		final RecyclerView rv = getListView();
		if (rv != null) {
			// Moving the registration from the old adapter to the new one means the replaced
			// adapter no longer receives preference changes.
			final RecipeAdapterBase oldAdapter = getListAdapter();
			if (oldAdapter != null) {
				activity.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(activity, oldAdapter);
			}
			final RecipeAdapterBase newAdapter = this.createAdapter(list);
			rv.setAdapter(newAdapter);
			activity.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(activity, newAdapter);
			// Scroll is restored only after loading has finished, when the full list is present.
			if (loadingFinished) {
				restoreListScrollPosition();
			}
		}
		activity.invalidateOptionsMenu();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		final EditRecipeActivity activity = getHostActivity();
		if (activity != null) {
			// Pairs with the removals in onStop, so the fragment gets activity events only between
			// resume and stop.
			activity.addEditFoodListener(this);
			activity.addLoadingListener(this);
			activity.addStateListener(this);
			final RecipeAdapterBase headerListAdapter = getListAdapter();
			if (headerListAdapter != null) {
				activity.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(activity, headerListAdapter);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		// Both values are refreshed from the live list before writing, so the saved state reflects
		// what is on screen now.
		storeListScrollPosition();
		outState.putInt("scrollIndex", this.scrollPosition);
		updateAmountUnitIndex();
		outState.putInt("amountUnitIndex", this.amountUnitIndex);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		final EditRecipeActivity activity = getHostActivity();
		if (activity != null) {
			activity.removeEditFoodListener(this);
			activity.removeLoadingListener(this);
			activity.removeStateListener(this);
			final RecipeAdapterBase headerListAdapter = getListAdapter();
			if (headerListAdapter != null) {
				activity.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(activity, headerListAdapter);
			}
		}
		super.onStop();
	}
	
	@Nullable
	protected RecipeAdapterBase getListAdapter() {
		final RecyclerView rv = getListView();
		if (rv == null) {
			return null;
		}
		final RecyclerView.Adapter<?> adapter = rv.getAdapter();
		// Returns null when no adapter is set or when the adapter is of another type.
		if (adapter instanceof RecipeAdapterBase) {
			return (RecipeAdapterBase) adapter;
		}
		return null;
	}
	
	@Override
	public void onRecipeChosen(final Recipe recipe) {
		final RecipeAdapterBase adapter = getListAdapter();
		if (adapter != null) {
			// Without an adapter, the chosen recipe is ignored.
			adapter.applyToRecipe(recipe);
		}
	}
	
	/**
	 * Placeholder {@link Ingredient} that carries a label text.
	 */
	static class HeaderItem extends Ingredient {
		private final String text;
		
		HeaderItem(final String text) {
			super();
			this.text = text;
		}
		
		public String getText() {
			return this.text;
		}
	}
	
	/**
	 * Holds the fragment only through a WeakReference, so the listener does not keep a destroyed
	 * fragment reachable. Each missing piece (fragment, activity, adapter, label or tag) makes the
	 * click return quietly.
	 */
	static class AddItemClickListener implements View.OnClickListener {
		
		private final WeakReference fragmentRef;
		
		AddItemClickListener(final EditRecipeFragment fragment) {
			super();
			
			if (fragment == null) {
				throw new IllegalArgumentException("fragment was null");
			}
			
			this.fragmentRef = new WeakReference(fragment);
		}
		
		@Override
		public void onClick(final View v) {
			final EditRecipeFragment fragment = (EditRecipeFragment) this.fragmentRef.get();
			if (fragment == null || fragment.isDetached()) {
				return;
			}
			final EditRecipeActivity activity = activityOf(fragment);
			if (activity == null || activity.isFinishing()) {
				return;
			}
			final RecyclerView rv = listViewOf(fragment);
			final BasePagingAdapter adapter = rv == null ? null : (BasePagingAdapter) rv.getAdapter();
			if (adapter == null) {
				Log.e("EditRecipeFragment", "Unable to get list adapter!");
				return;
			}
			final View labelView = v.findViewById(R.id.label);
			if (labelView == null) {
				return;
			}
			// The row's list position is read from the tag of its label view. A row without a tag
			// does nothing.
			final Integer positionTag = (Integer) labelView.getTag();
			if (positionTag == null) {
				return;
			}
			final int listPosition = positionTag.intValue();
			// Position 0 and positions at or past the adapter's item count are logged and ignored.
			if (listPosition < 1 || listPosition >= adapter.getItemCount()) {
				Log.e("EditRecipeFragment", "Invalid list position: " + listPosition);
				return;
			}
			List<Ingredient> ingredients = null;
			final Recipe recipe = activity.getRecipe();
			if (recipe != null) {
				ingredients = recipe.getItems();
			}
			// Positions past the recipe's ingredients ask the activity to add an ingredient. For
			// example, with 3 ingredients, position 4 gives index 3, which is not below 3, so it
			// adds; a missing recipe also adds.
			if (ingredients == null || listPosition - 1 >= ingredients.size()) {
				activity.addIngredient();
				return;
			}
			// The item is read at the list position, while the ingredient index sent to the editor
			// is that position minus one.
			final Ingredient ingredient = (Ingredient) adapter.getItem(listPosition);
			if (ingredient == null || ingredient.getFood() == null) {
				return;
			}
			
			// Sends the food, amount, comment and zero-based index to the ingredient editor
			// through the activity's result launcher. Any snackbar still shown is then cancelled.
			final Intent i = new Intent(activity, EditIngredientActivity2.class);
			i.putExtra("extraFoodId", ingredient.getFood().getId());
			i.putExtra("extraIsVirtualFoodFromRecipe", ingredient.getFood().isVirtualFromRecipe());
			i.putExtra("extraIngredientAmount", ingredient.getAmount());
			i.putExtra("extraComment", ingredient.getComment());
			i.putExtra("extraIndex", listPosition - 1);
			activity.editIngredientLauncher.launch(i);
			activity.cancelSnackbar();
		}
		
	}
}
