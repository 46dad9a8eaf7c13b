/*
 * Fragment for the sports browser: it sets the menu for sports, names the negative special-list
 * ids, and runs a server sync of sports data. Before handing updateList to the base class, it
 * makes sure the activity holds a value in its weight field. The value is loaded once for today's
 * date and is either the body weight in kg or a per-hour energy figure, depending on a preference.
 * The list is built only after that value is set.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import energy2.ReferenceCriteriaTable;

import app.dataload.BodyWeightLoader;

import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

public class BrowseSportsDatabaseFragment extends
		AbstractBrowseDatabaseFragment
		<BrowseSportsDatabaseViewModel>
	{
	
	/**
	 * Returns null while the fragment is not attached to an activity, so every caller checks for
	 * null.
	 */
	private BrowseSportsDatabaseActivity getBrowseSportsDatabaseActivity()
		{
		return (BrowseSportsDatabaseActivity) getActivity();
		}
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
		{	
        devLog("BrowseSportsDatabaseFragment", "onCreateView");
		return super.onCreateView(inflater, container, savedInstanceState);
		}


	@Override
	public void onPrepareOptionsMenu2(final Menu menu)
		{
		final BrowseSportsDatabaseActivity _activity = getBrowseSportsDatabaseActivity();
		if (_activity != null)
			{
			if (!_activity.isFinishing())
				{
				super.onPrepareOptionsMenu2(menu);
				// These two flags, together with the inline rules below, decide which menu items
				// are shown.
				final boolean _isWorldEdition = CcnfEdition.WORLD.equals(_activity.getAppContext().getEdition());
				boolean _navDrawerOpen = ((AbstractBrowseDatabaseActivity) _activity).isNavDrawerOpen();
	
				MenuItem _item = menu.findItem(R.id.searchButton);
				if (_item != null)
					{
					_item.setVisible(true); // yes, visible
					}
	
				_item = menu.findItem(R.id.barcodeButton);
				if (_item != null)
					{
					_item.setVisible(false); // never visible
					}
	
				_item = menu.findItem(R.id.addNewFoodButton);
				if (_item != null)
					{
					_item.setVisible(false); // never visible
					}
	
				_item = menu.findItem(R.id.addNewRecipeButton);
				if (_item != null)
					{
					_item.setVisible(false); // never visible
					}
	
				_item = menu.findItem(R.id.addNewSportButton);
				if (_item != null)
					{
					_item.setVisible(!_navDrawerOpen && !_isWorldEdition); // visible, but not in the world edition or if nav drawer is open
					}
	
				_item = menu.findItem(R.id.editButton);
				if (_item != null)
					{
					_item.setVisible(false); // never visible
					}
	
				_item = menu.findItem(R.id.addNewBarcodeAssignmentButton);
				if (_item != null)
					{
					_item.setVisible(false); // never visible
					}
	
				_item = menu.findItem(R.id.prefsButton);
				if (_item != null)
					{
					_item.setVisible(!_navDrawerOpen && !_isWorldEdition); // visible, but not in the world edition or if nav drawer is open
					}
	
				_item = menu.findItem(R.id.syncButton);
				if (_item != null)
					{
					_item.setVisible(!_navDrawerOpen && _isWorldEdition); // visible only in the world edition and if nav drawer is closed
					}
				}
			}
		}


	@Override
	protected String getParentCategoryName(final long parentId)
		{
		// Maps the special negative ids to list titles; -1 and -4 share the user-defined title,
		// and any other id gives an empty string.
		if (parentId == -2)
			{
			return getString(R.string.browse_favorites);
			}
		if (parentId == -3)
			{
			return getString(R.string.browse_recently_used);
			}
		if (parentId == -4)
			{
			return getString(R.string.browse_user_defined_food);
			}
		if (parentId == -1)
			{
			return getString(R.string.browse_user_defined_food);
			}
		return "";
		}


	@Override
	public void updateList(final boolean doTrimming, final boolean restoreScrollPosition, final boolean moveFocus)
		{
		final BrowseSportsDatabaseActivity _activity = (BrowseSportsDatabaseActivity) getBrowseDatabaseActivity();
		if ((_activity != null) && (!_activity.isFinishing()))
			{
			// A positive value means the weight is already cached, so the list is built at once.
			// Otherwise today's body weight is loaded first and the list is built in the callback.
			if (_activity.getCurrentWeight() > 0.0)
				{
				super.updateList(doTrimming, restoreScrollPosition, moveFocus);
				}
			else
				{
				final CcnfPreferences _prefs = _activity.getAppContext().getPreferences();
				final IDataAccessCallback<BodyWeight>
						_weightCallback = new IDataAccessCallback<BodyWeight>()
					{
					@Override
					public void onSuccess(@Nullable final BodyWeight result)
						{
						if (_activity.isFinishing())
							{
							return;
							}
						
						if (result == null)
							{
							// With no stored body weight, a default of 75.0 is used.
							_activity.setCurrentWeight(75.0);
							}
						else
							{
							// When the preference is set, the raw weight in kg is stored.
							// Otherwise the stored value is ReferenceCriteriaTable's energy
							// divided by 24. For example, an energy of 2400 stores 100.0, so the
							// field then holds a per-hour energy figure, not a weight.
							if (((ICcnfAppContext) _activity.getAppContext()).getPreferences().isWeightForTrainingEnergy(_activity))
								{
								final double _weight = result.getWeightKg();
								_activity.setCurrentWeight(_weight);
								}
							else
								{
								final double _weight = result.getWeightKg();
								final ReferenceCriteriaTable _energyCalc = new ReferenceCriteriaTable(_activity, _weight, 0.0, true, _prefs);
								_activity.setCurrentWeight((double) _energyCalc.getEnergy() / 24);
								}
							}
						// Outer-class super syntax is needed inside the anonymous class to reach
						// the base updateList. The call comes after setCurrentWeight so the
						// adapter receives the loaded value.
						BrowseSportsDatabaseFragment.super.updateList(doTrimming, restoreScrollPosition, moveFocus);
						}
					
					@Override
					public boolean callOnSuccessFromUiThread()
						{
						return true;
						}
					
					@Override
					public void onFailure(final IDataAccessError error)
						{
						// On failure the list is not built and the weight stays unset, so the next
						// updateList call tries the load again.
						_activity.handleDataAccessError(error);
						}
					
					@Override
					public void onCancelled()
						{
						}
					};
				BodyWeightLoader.getWeightByDate(_activity, _activity.getAppContext().getDataAccess(), _weightCallback, new DateNoTime(), true);
				}
			}
		}
	
	
	@Override
	public boolean onOptionsItemSelected2(final MenuItem item)
		{
		final BrowseSportsDatabaseActivity _activity = getBrowseSportsDatabaseActivity();
		if ((_activity != null) && (!_activity.isFinishing()))
			{
			if (item.getItemId() == R.id.syncButton)
				{
				final Long _currentParentCategoryIdBoxed = viewModel.getParentCategoryId().getValue();
				// A null parent id is treated as the root category (0).
				final long _currentParentCategoryId = (_currentParentCategoryIdBoxed == null) ? 0 : _currentParentCategoryIdBoxed.longValue();
				final ServerSyncConfig _syncConfig = new ServerSyncConfig();
				// Sport favorites are synced only while the favorites list (-2) is shown.
				// Categories and sports are synced every time.
				_syncConfig.syncSportFavorites = (_currentParentCategoryId == -2) ? true : false;
				_syncConfig.syncSportCategoriesAndSports = true;
				final IServerSyncCallback _callback = serverSyncReturnCode ->
					{
					// The list is refreshed after both SUCCESS and FAILURE; any other result
					// leaves it unchanged.
					if (ServerSyncResult.SUCCESS.equals(serverSyncReturnCode) || ServerSyncResult.FAILURE.equals(serverSyncReturnCode))
						{
						_activity.transferListRefreshFlag = true;
		    			viewModel.updateListNoTrimming();
						}
					};
				((ICcnfAppContext) _activity.getAppContext()).getServerSyncManager().performServerSync(
						CalneNiaStaticApplication.getInstance(_activity.getApplication(), _activity).getApplicationDelegate(), _activity,
						(ICcnfAppContext) _activity.getAppContext(), _callback, _syncConfig);
				return true;
				}
			
			return super.onOptionsItemSelected2(item);
			}
		
		// Returns false when there is no activity or it is finishing, so the item is left
		// unhandled.
		return false;
		}

	} // end class BrowseSportsDatabaseFragment
