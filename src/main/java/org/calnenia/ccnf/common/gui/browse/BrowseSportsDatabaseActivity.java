/*
 * Provides the sports flavour of the database browser: it answers the base browser's data queries
 * with sport lookups, turns their results into NameProviderWithFavorite rows, and handles clicks
 * and the back button. Each sport query is wrapped in a callback that turns a null list into an
 * UnknownDataAccessError and then either flags every row as a favorite or passes the rows to
 * addFavoriteFlag. Queries for private foods and for other databases return an empty list or zero,
 * honouring the callback's thread preference. The fragment stores a value in weightKg through
 * setCurrentWeight, and createNewListAdapter hands that value to each new adapter. Results from
 * the training, sport-edit and express screens feed the inherited transferListRefreshFlag, which
 * is passed back to the caller whenever this activity sets its result.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.dataedit.AddExpressTrainingActivity;
import org.calnenia.ccnf.common.gui.dataedit.AddSportActivity;
import org.calnenia.ccnf.common.gui.dataedit.AddTrainingActivity;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.INameProvider;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;

public class BrowseSportsDatabaseActivity extends AbstractBrowseDatabaseActivity
		<BrowseSportsDatabaseViewModel>
	{
		
	/**
	 * Set in onCreate; when the launched screen returns RESULT_OK, the refresh flag is set and the
	 * list reloads without trimming.
	 */
	protected ActivityResultLauncher<Intent>
			editSportResult;

	/**
	 * Unlike editSportResult, it ignores the result code and refreshes only when the returned
	 * intent has extraListRefreshRequired set to true.
	 */
	private ActivityResultLauncher<Intent>
			addTrainingResult;

	
	/**
	 * A value of -1.0 means nothing has been loaded yet. The fragment's updateList loads a value
	 * whenever this is not positive and caches it here, so the load happens once per activity
	 * instance.
	 */
	private double
			weightKg = -1.0;


	@Override
	protected void addSpecificAddItems(final List<NameProviderWithFavorite> list, final boolean listIsPublic)
		{
		// The add-sport row is offered only outside the WORLD edition, and handleSpecialOnRowClick
		// repeats the same check before it opens AddSportActivity.
		if (!CcnfEdition.WORLD.equals(getAppContext().getEdition()))
			{
			list.add(viewModel.getAddSportItem().getValue());
			}
		}

	
	@Override
	protected void areFavorites(final Collection<? extends INameProvider> collection, final boolean listIsPublic,
			final IDataAccessCallback<List<Boolean>> callback)
		{
		getAppContext().getDataAccess().areSportsFavorites(this, callback, (Collection)collection);
		}
	
	
	@Override
	protected void getFavoriteObjects(final IDataAccessCallback<?> callback)
		{
		// Every sport returned here is marked as a favorite directly, so no addFavoriteFlag lookup
		// is needed, unlike the recently-used, user-defined and category queries.
		final IDataAccessCallback<List<Sport>>
				_favoritesCallback = new IDataAccessCallback<List<Sport>>()
			{
			@Override
			public void onSuccess(@Nullable final List<Sport> favorites)
				{
				// A null list is reported as an UnknownDataAccessError, posted to the main looper,
				// rather than handled as an empty list.
				if (favorites == null)
					{
					final Handler _handler = new Handler(Looper.getMainLooper());
					_handler.post(() -> onFailure(new UnknownDataAccessError()));
					return;
					}
				
				final List<NameProviderWithFavorite>
						_result = new ArrayList<>(favorites.size());
				for (final Sport _f: favorites)
					{
					_result.add(new NameProviderWithFavorite(_f, true));
					}
				// The outer callback is switched to the main thread only when it asks for that and
				// the code is not already on it. Otherwise it is called directly on the current
				// thread.
				if ((callback.callOnSuccessFromUiThread()) && (Looper.getMainLooper().getThread() != Thread.currentThread()))
					{
					final Handler _handler = new Handler(Looper.getMainLooper());
					_handler.post(() -> ((IDataAccessCallback) callback).onSuccess(_result));					
					}
				else
					{
					((IDataAccessCallback) callback).onSuccess(_result);
					}
				}
			
			@Override
			public boolean callOnSuccessFromUiThread()
				{
				// Returning false lets the data layer deliver on any thread, because this wrapper
				// does its own thread switch before it calls the outer callback.
				return false;
				}
			
			@Override
			public void onFailure(final IDataAccessError error)
				{
				callback.onFailure(error);					
				}
			
			@Override
			public void onCancelled()
				{
				callback.onCancelled();					
				}
			};
		getAppContext().getDataAccess().getFavoriteSports(this, _favoritesCallback, true);
		}

	
	@Override
	protected void getRecentlyUsedObjects(final IDataAccessCallback<?> callback)
		{
		final IDataAccessCallback<List<Sport>>
				_recentlyUsedCallback = new IDataAccessCallback<List<Sport>>()
			{
			@Override
			public void onSuccess(@Nullable final List<Sport> results)
				{
				if (results == null)
					{
					final Handler _handler = new Handler(Looper.getMainLooper());
					_handler.post(() -> onFailure(new UnknownDataAccessError()));
					return;
					}
				
				// Favorite flags for these rows are looked up through addFavoriteFlag instead of
				// being set to true, as they are for the favorites list.
				addFavoriteFlag(results, false, callback);
				}
			
			@Override
			public boolean callOnSuccessFromUiThread()
				{
				return false;
				}
			
			@Override
			public void onFailure(final IDataAccessError error)
				{
				callback.onFailure(error);					
				}
			
			@Override
			public void onCancelled()
				{
				callback.onCancelled();					
				}
			};
			
		final CcnfPreferences _preferences = getAppContext().getPreferences();
		// Both the sort order and the number of entries searched come from the user's preferences
		// at the time of each call.
		getAppContext().getDataAccess().getRecentlyUsedSports(this, _recentlyUsedCallback,
				_preferences.getRecentlyUsedOrder(this), _preferences.getRecentlyUsedSearchLength(this));
		}

	
	@Override
	protected void getUserDefinedObjects(final IDataAccessCallback<?> callback)
		{
		final IDataAccessCallback<List<Sport>>
				_userDefinedCallback = new IDataAccessCallback<List<Sport>>()
			{
			@Override
			public void onSuccess(@Nullable final List<Sport> results)
				{
				if (results == null)
					{
					final Handler _handler = new Handler(Looper.getMainLooper());
					_handler.post(() -> onFailure(new UnknownDataAccessError()));
					return;
					}
				
				addFavoriteFlag(results, false, callback);
				}
			
			@Override
			public boolean callOnSuccessFromUiThread()
				{
				return false;
				}
			
			@Override
			public void onFailure(final IDataAccessError error)
				{
				callback.onFailure(error);					
				}
			
			@Override
			public void onCancelled()
				{
				callback.onCancelled();					
				}
			};
		getAppContext().getDataAccess().getAllUserDefinedSports(this, _userDefinedCallback, true);
		}

	
	@Override
	protected void getCategories(final long id, final IDataAccessCallback<List<Category>> callback)
		{
		getAppContext().getDataAccess().getChildrenForSportsCategory(this, callback, id);			
		}

	
	@Override
	protected void getCategory(final long id, final IDataAccessCallback<Category> callback)
		{
		getAppContext().getDataAccess().getSportsCategory(this, callback, id);			
		}

	
	@Override
	protected void getObjects(final long categoryId, final int index, final IDataAccessCallback<?> callback)
		{
		final IDataAccessCallback<List<Sport>>
				_subCallback = new IDataAccessCallback<List<Sport>>()
			{
			@Override
			public void onSuccess(@Nullable final List<Sport> results)
				{
				if (results == null)
					{
					final Handler _handler = new Handler(Looper.getMainLooper());
					_handler.post(() -> onFailure(new UnknownDataAccessError()));
					return;
					}
				
				addFavoriteFlag(results, false, callback);
				}
			
			@Override
			public boolean callOnSuccessFromUiThread()
				{
				return false;
				}
			
			@Override
			public void onFailure(final IDataAccessError error)
				{
				callback.onFailure(error);					
				}
			
			@Override
			public void onCancelled()
				{
				callback.onCancelled();					
				}
			};			
		getAppContext().getDataAccess().getSportsForCategory(this, _subCallback, categoryId, true);
		}
	
	
	@Override
	protected void getObjectsThatMatch(final String searchString, final long startCategoryId, final int index, final boolean baseLine,
			final IDataAccessCallback<?> callback)
		{
		// The callback is passed on with a raw type, so the data layer's sport list reaches the
		// base class's callback without being wrapped. Favorite flags are therefore not added
		// here.
		getAppContext().getDataAccess().getSportsThatMatch(this, (IDataAccessCallback)callback, searchString, startCategoryId, true);
		}


	@Override
	protected void getPrivateFoods(final IDataAccessCallback<?> callback)
		{
		// irrelevant for sports database
		if ((callback.callOnSuccessFromUiThread()) && (Looper.getMainLooper().getThread() != Thread.currentThread()))
			{
			// Delivers an empty list with the same main-thread rule used for the other empty
			// answers below.
			final Handler _handler = new Handler(Looper.getMainLooper());
			_handler.post(() -> ((IDataAccessCallback<List<?>>)callback).onSuccess(new ArrayList<>()));					
			}
		else
			{
			((IDataAccessCallback<List<?>>)callback).onSuccess(new ArrayList<>());
			}
		}


	@Override
	protected void getObjectsThatMatchFuzzy(final String searchString, final CcnfEdition databaseEdition, final IDataAccessCallback<?> callback)
		{
		getAppContext().getDataAccess().getSportsThatMatchFuzzy(this, (IDataAccessCallback)callback, searchString, true);
		}

	
	@Override
	protected List<IFeature> getUnlicensedDatabaseFeatures()
		{
		return null;
		}
	
	
	@Override
	protected Class<BrowseSportsDatabaseViewModel> getViewModelClass()
		{
		return BrowseSportsDatabaseViewModel.class;
		}
	
	
	@Override
	protected boolean supportsPublicListsMode(final boolean isPublicNow)
		{
		// irrelevant for sports database
		return false;
		}
	

	@Override
	protected RecyclerView.Adapter createNewListAdapter(final AbstractBrowseDatabaseFragment<?> fragment,
			final View.OnClickListener onRowClickListener, final boolean listIsPublic, final boolean isFavoriteChecked,
			final List<NameProviderWithFavorite> objects)
		{
		// weightKg is passed by value, so a later setCurrentWeight call does not affect an adapter
		// that has already been created.
		return new CategoryAndSportListAdapter2(this, onRowClickListener, objects, weightKg);
		}


	@Override
	protected void performExpressInput()
		{
		// A null display date is sent as 0L.
		final Long _displayDate = viewModel.getDisplayDate().getValue(); 
		final Intent _expressTrainingIntent = new Intent(this, AddExpressTrainingActivity.class);
		_expressTrainingIntent.putExtra("extraDisplayDate", (_displayDate == null) ? 0L : _displayDate);
		startActivity(_expressTrainingIntent);
		// The express-training screen is started first, and then this browser sets its result,
		// including the refresh flag, and finishes so the caller can refresh.
		final Intent _intent = new Intent();
		_intent.putExtra("extraListRefreshRequired", transferListRefreshFlag);
		setResult(RESULT_OK, _intent);
		finish();
		}
	
	
	@Override
	protected int getActivityLayoutId()
		{
		return R.layout.browse_sports_database_activity;
		}

	
	@Override
	protected void handleSpecialOnRowClick(final NameProviderWithFavorite object, final long displayDate, final Meal meal,
			final long currentParentCategoryId, final boolean isPublic)
		{
		// Clicks that arrive while the activity is finishing are ignored, so no second screen is
		// launched.
		if (isFinishing())
			{
			return;
			}

        final IIdProvider _nameProvider = object.getNameProvider();   
        if (_nameProvider instanceof Sport)
            {
            // The result (current category and refresh flag) is set before AddTrainingActivity
            // opens, so the caller gets it even if this browser is closed later without another
            // setResult.
            final Intent _result = new Intent();        
            _result.putExtra("extraCategoryId", currentParentCategoryId);
            _result.putExtra("extraListRefreshRequired", transferListRefreshFlag);
            setResult(RESULT_OK, _result);

            final Intent _intent = new Intent(this, AddTrainingActivity.class);
            _intent.putExtra("extraSportId", _nameProvider.getId());
            _intent.putExtra("extraDisplayDate", displayDate);
            addTrainingResult.launch(_intent);
            cancelSnackbar();
            }   
        else if (object.equals(viewModel.getAddSportItem().getValue()))
            {
            if (!CcnfEdition.WORLD.equals(getAppContext().getEdition()))
                {
                final Intent _intent = new Intent(this, AddSportActivity.class);
                _intent.putExtra("extraCategoryId", currentParentCategoryId);
                addSportResult.launch(_intent);
                cancelSnackbar();
                }
            }
		}
	
	
	@Override
	protected void initWhereClauses()
		{
		}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
        devLog("BrowseSportsDatabaseActivity", "onCreate");
        
        // Both launchers are registered in onCreate because AndroidX requires
        // registerForActivityResult to be called before the activity is started.
        editSportResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
			{
			if (result.getResultCode() == RESULT_OK)
				{
				transferListRefreshFlag = true;
				viewModel.updateListNoTrimming();
				}
			});
        
        addTrainingResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
        	{
        	final Intent _data = result.getData();
        	if (_data != null)
        		{
        		if (_data.getBooleanExtra("extraListRefreshRequired", false))
	        		{
	        		transferListRefreshFlag = true;
	    			viewModel.updateListNoTrimming();  
	        		}
        		}
        	});

        // Back is handled in this order: set the result, show the action bar again, clear an
        // active search, leave a negative category, go up one category level, and finally run the
        // default back behaviour.
        final OnBackPressedCallback _callback = new OnBackPressedCallback(true)
			{
			@Override
			public void handleOnBackPressed()
				{
	            final Intent _result = new Intent();        
	            _result.putExtra("extraListRefreshRequired", transferListRefreshFlag);
	            setResult(RESULT_OK, _result);

	            final ActionBar _supportActionBar = getSupportActionBar();
				if (_supportActionBar != null)
					{
					if (!_supportActionBar.isShowing())
						{
						_supportActionBar.show();
						}
					}

				// If the search text is not blank, back only clears it, returns to the root
				// category (0), scrolls to the top and consumes the event.
				if ((searchEditText != null) && (!searchEditText.getText().toString().trim().isEmpty()))
					{
					searchEditText.setText("");
					viewModel.getParentCategoryId().setValue(0L);
					viewModel.updateListScrollToTop();
					return;
					}

				final Long _currentParentCategoryId = viewModel.getParentCategoryId().getValue();
				if ((_currentParentCategoryId != null) && (_currentParentCategoryId.longValue() != 0L))
					{
					// A negative id is one of the special lists, which the fragment names as
					// favorites, recently used or user-defined, so back returns straight to the
					// root.
					if (_currentParentCategoryId.longValue() < 0L)
						{
						viewModel.getParentCategoryId().setValue(0L);
						viewModel.updateListScrollToTop();
						return;
						}
					
					// up one level
					final IDataAccessCallback<Category>
							_subCallback = new IDataAccessCallback<Category>()
						{
						@Override
						public void onSuccess(@Nullable final Category category)
							{
							if (category == null)
		        				{
		        				// seems we're done
				        		try
				        			{
				        			// This callback is disabled before the back press is
				        			// dispatched again; otherwise the dispatcher would call it
				        			// again in a loop. If the dispatch throws
				        			// IllegalStateException, finish() is used instead.
				        			setEnabled(false);
				        			getOnBackPressedDispatcher().onBackPressed();
				        			}
			        			catch (IllegalStateException e) { finish(); }
		        				}
		        			else
		        				{
								viewModel.getParentCategoryId().setValue(category.getParentId());
								viewModel.updateListScrollToTop();
		        				}
							}
						
						@Override
						public boolean callOnSuccessFromUiThread()
							{
							// Requests delivery on the main thread because onSuccess updates
							// LiveData with setValue and may dispatch a back press.
							return true;
							}
						
						@Override
						public void onFailure(final IDataAccessError error)
							{
							handleDataAccessError(error);					
							}
						
						@Override
						public void onCancelled()
							{
							}
						};					
					getAppContext().getDataAccess().getSportsCategory(BrowseSportsDatabaseActivity.this, _subCallback, _currentParentCategoryId);
					return;					
					}

        		// Reached at the root with no search: the default back handling runs, using the
        		// same disable-and-redispatch step as above.
        		try
        			{
        			setEnabled(false);
        			getOnBackPressedDispatcher().onBackPressed();
        			}
        		catch (IllegalStateException e) { finish(); }
				}
			};
			getOnBackPressedDispatcher().addCallback(this, _callback);
		}
	
	
	public double getCurrentWeight()
		{
		return weightKg;
		}
	
	
	public void setCurrentWeight(final double weight)
		{
		this.weightKg = weight;
		}	

	
	@Override
	protected void getNumberOfObjectsThatMatchFromOtherDb(final IFeature feature, final String searchText, final IDataAccessCallback<Integer> callback)
		{
		// A sports browser has no other database, so it always reports zero matches, respecting
		// the callback's thread preference.
		if ((callback.callOnSuccessFromUiThread()) && (Looper.getMainLooper().getThread() != Thread.currentThread()))
			{
			final Handler _handler = new Handler(Looper.getMainLooper());
			_handler.post(() -> callback.onSuccess(0));					
			}
		else
			{
			callback.onSuccess(0);
			}
		}

	
	@Override
	protected void getNumberOfObjectsFromOtherDb(final IFeature feature, final long categoryId,
			final IDataAccessCallback<Integer> callback)
		{
		if ((callback.callOnSuccessFromUiThread()) && (Looper.getMainLooper().getThread() != Thread.currentThread()))
			{
			final Handler _handler = new Handler(Looper.getMainLooper());
			_handler.post(() -> callback.onSuccess(0));					
			}
		else
			{
			callback.onSuccess(0);
			}
		}

		
	@Override
	protected void getObjectsFromOtherDb(final IFeature feature, final long categoryId,
			final IDataAccessCallback<?> callback)
		{
		// Always delivers an empty list, for the same reason as the zero counts above.
		if ((callback.callOnSuccessFromUiThread()) && (Looper.getMainLooper().getThread() != Thread.currentThread()))
			{
			final Handler _handler = new Handler(Looper.getMainLooper());
			_handler.post(() -> ((IDataAccessCallback) callback).onSuccess(new ArrayList<>()));					
			}
		else
			{
			((IDataAccessCallback) callback).onSuccess(new ArrayList<>());
			}
		}

	
	@Override
	protected void getObjectsThatMatchFromOtherDb(final IFeature feature, final String searchString, final IDataAccessCallback<?> callback)
		{
		if ((callback.callOnSuccessFromUiThread()) && (Looper.getMainLooper().getThread() != Thread.currentThread()))
			{
			final Handler _handler = new Handler(Looper.getMainLooper());
			_handler.post(() -> ((IDataAccessCallback<List<?>>)callback).onSuccess(new ArrayList<>()));					
			}
		else
			{
			((IDataAccessCallback<List<?>>)callback).onSuccess(new ArrayList<>());
			}
		}

	
	} // end class BrowseSportsDatabaseActivity
