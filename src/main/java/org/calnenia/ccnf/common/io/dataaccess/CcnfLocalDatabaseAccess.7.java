package org.calnenia.ccnf.common.io.dataaccess;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler;
import org.calnenia.android.common.database.DatabaseDateNoTimeCache;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.ILocalDatabaseStorage;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

import app.dataload.RecipePurineCalculator;

/**
 * Local database implementation of the data access. Database work runs as read or write tasks on
 * the scheduler. Answers that need no database (cache hits, disabled features) go straight to the
 * callback, posted to the main looper only when the callback asks for the UI thread and the caller
 * is on another thread.
 */
public class CcnfLocalDatabaseAccess implements ICcnfDataAccess, ILocalDatabaseStorage<ICcnfDatabase> {

	private final DataAccessScheduler scheduler;
	private final DatabaseDateNoTimeCache<BodyWeight> bodyWeightCache = new DatabaseDateNoTimeCache<BodyWeight>(100);
	private final DatabaseIdCache<Portion> virtualPortionCache = new DatabaseIdCache<Portion>(400);
	
	@Override
	public void getTraining(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Training> callback, final long id,
			final SecondaryServerStatus status) {
		// The training cache is passed to the database so it can serve or fill it.
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Training>(activity, callback, this) {
			@Override
			protected Training fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				return database.getTraining(id, status,
						CcnfLocalDatabaseAccess.getTrainingCache(CcnfLocalDatabaseAccess.this));
			}
			
		});
	}
	
	@Override
	public void getVirtualFoodsFromRecipe(final Context context, final ICcnfAppContext appContext, 
			final IDataAccessCallback<Map<Long, Food>> callback, final Collection<Long> idCollection, final boolean useCache) {
		// Duplicate ids collapse into one map key, so completion is measured against distinct ids.
		// With an empty collection no request is made and the callback is never called.
		final int numUniqueIds = new HashSet<Long>(idCollection).size();
		final Map<Long, Food> result = new HashMap<Long, Food>();
		for (final Long id : idCollection) {
			getVirtualFoodFromRecipe(context, appContext, new IDataAccessCallback<Food>() {
				@Override
				public void onSuccess(final Food data) {
					// Once the map is complete, answers for repeated ids are dropped, so the outer
					// callback gets at most one success. Null foods are stored and count toward
					// completion.
					if (result.size() != numUniqueIds) { 
						result.put(id, data);
						if (result.size() == numUniqueIds) {
							if (callback.callOnSuccessFromUiThread()
									&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
								new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
							} else {
								callback.onSuccess(result);
							}
						}
					}
				}

				@Override
				public boolean callOnSuccessFromUiThread() {
					// Inner callbacks take results on any thread; only the final result is moved
					// to the UI thread when the outer callback asks for it.
					return false;
				}

				@Override
				public void onCancelled() {
					callback.onCancelled();
				}

				@Override
				public void onFailure(final IDataAccessError errorObject) {
					callback.onFailure(errorObject);
				}
			}, id.longValue(), useCache);
		}
	}
	
	@Override
	public void getVirtualFoodsThatMatch(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<Food>> callback,
			final String regularPart, final long recipeCategoryId, final boolean searchIngredients) {
		final IDataAccessCallback<List<RecipeData>> recipeCallback = new IDataAccessCallback<List<RecipeData>>() {
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}

			@Override
			public void onCancelled() {
				callback.onCancelled();
			}

			@Override
			public void onSuccess(final List<RecipeData> list) {
				if (list != null && !list.isEmpty()) {
					final int numRecipes = list.size();
					final List<Food> foods = new ArrayList<Food>(numRecipes);
					final IDataAccessCallback<Food> foodCallback = new IDataAccessCallback<Food>() {
						private final AtomicInteger counter = new AtomicInteger(0);

						@Override
						public void onSuccess(final Food data) {
							if (data != null) {
								foods.add(data);
							}
							// Every answer counts, null ones too, so completion fires after all
							// recipes have replied even if fewer foods were collected.
							if (counter.addAndGet(1) == numRecipes) {
								if (callback.callOnSuccessFromUiThread()
										&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
									new Handler(Looper.getMainLooper()).post(() -> {
										callback.onSuccess(foods);
									});
								} else {
									callback.onSuccess(foods);
								}
							}
						}

						@Override
						public boolean callOnSuccessFromUiThread() {
							return false;
						}

						@Override
						public void onCancelled() {
							callback.onCancelled();
						}

						@Override
						public void onFailure(final IDataAccessError errorObject) {
							Log.e("CcnfLocalDatabaseAccess", "Error while query for virtual food from recipe data: " + errorObject.toString());
							callback.onFailure(errorObject);
						}
					};
					final ICcnfAppContext appContext = ((ICcnfAppContext) activity.getAppContext());
					for (final RecipeData recipeData : list) {
						// Each lookup bypasses the cache.
						appContext.getDataAccess().getVirtualFoodFromRecipe(activity, appContext, foodCallback, 
								recipeData.getId(), false);
					}
				} else {
					// No matching recipes gives an empty list, never null.
					if (callback.callOnSuccessFromUiThread() 
							&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
						new Handler(Looper.getMainLooper()).post(() -> {
							callback.onSuccess(new ArrayList<Food>(0));
						});
					} else {
						callback.onSuccess(new ArrayList<Food>(0));
					}
				}
			}

			@Override
			public void onFailure(final IDataAccessError dataAccessError) {
				callback.onFailure(dataAccessError);
			}
		};
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<RecipeData>>(activity, recipeCallback, this) {
			@Override
			protected List<RecipeData> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				return database.getRecipeDataThatMatch(regularPart, recipeCategoryId, searchIngredients);
			}
			
			@Override
			public String getSingleInstanceKeyForScheduler() {
				// The key ignores the search text, category and flag, so every match query shares
				// it.
				return "getRecipeDataThatMatch";
			}
			
		});
	}

	@Override
	public void getVirtualPortionsFromRecipe(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<Portion>> callback, final long recipeId,
			final boolean useCache) {
		// Example: a recipe with four portions yields one portion of the weight computed below,
		// cached under the recipe id.
		Portion portion = this.virtualPortionCache.get(recipeId);
		// With useCache set, only the cache is consulted: a miss yields an empty list without
		// touching the database.
		if (portion != null || useCache) {
			final List<Portion> portions = new ArrayList<Portion>(1);
			if (portion != null) {
				portions.add(portion);
			}
			if (callback.callOnSuccessFromUiThread() 
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(portions));
			} else {
				callback.onSuccess(portions);
			}
		} else {
			final IDataAccessCallback<RecipeData> recipeCallback = new IDataAccessCallback<RecipeData>() {
				@Override
				public boolean callOnSuccessFromUiThread() {
					return false;
				}

				@Override
				public void onCancelled() {
					callback.onCancelled();
				}

				@Override
				public void onSuccess(final RecipeData data) {
					// A missing recipe or one without ingredients answers with null rather than an
					// empty list.
					if (data != null && !data.getIngredients().isEmpty()) {
						// The edition is read once here, before the food lookup, because it drives
						// the replacement rule for missing foods below.
						final boolean isWorldEdition = CcnfEdition.WORLD.equals(((ICcnfAppContext) activity.getAppContext()).getEdition());
						final IDataAccessCallback<Map<Long, Food>> foodMapCallback = new IDataAccessCallback<Map<Long, Food>>() {
							@Override
							public void onSuccess(final Map<Long, Food> map) {
								final List<Ingredient> ingredients = new ArrayList<Ingredient>(data.getIngredients().size());
								final double totalWeight;
								if (map == null) {
									Log.e("CcnfLocalDatabaseAccess", "No foods for ingredients found!");
									totalWeight = 0;
								} else {
									double w = 0;
									boolean updateIngredients = false;
									for (final IngredientData ingredientData : data.getIngredients()) {
										final Food food = map.get(ingredientData.getFoodId());
										if (food == null) {
											Log.e("CcnfLocalDatabaseAccess", "No food for ingredient found: " + ingredientData.getFoodId());
											// world edition: a missing user-defined food is replaced by a predefined one
											if (isWorldEdition && IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(ingredientData.getFoodId())) {
												ingredientData.setFoodId(1112L);
												updateIngredients = true;
												continue;
											} else {
												continue;
											}
										}
										final Ingredient ingredient = new Ingredient(
												food, ingredientData.getAmount());
										ingredient.setComment(ingredientData.getComment());
										ingredients.add(ingredient);
										w += ingredientData.getAmount();
										// The returned food can carry a different id than the one
										// requested; the recipe is repointed to it so later reads
										// resolve directly.
										if (food.getId() != ingredientData.getFoodId()) {
											ingredientData.setFoodId(food.getId());
											updateIngredients = true;
										}
									}
									// The repaired recipe is stored in the background and the
									// result is ignored; the portion below is computed whether or
									// not that write succeeds.
									if (updateIngredients) {
										((ICcnfAppContext) activity.getAppContext()).getDataAccess().updateRecipeData(activity,
												new DefaultDataAccessCallbackWithoutErrorCheck<Void>(), data, true);
									}
									totalWeight = w;
								}
								Portion portion;
								// If every ingredient was skipped, or the food map was null, the
								// total is zero and the answer is null.
								if (totalWeight > 0) {
									// A negative portion count gives an empty list, and zero does
									// the same further down. Only an invalid water reduction
									// answers with null.
									if (data.getNumberOfPortions() >= 0) {
										final double waterReduction = data.getWaterReduction();
										// The water reduction must be at least zero and below the
										// total weight.
										if (waterReduction < 0 || waterReduction >= totalWeight) {
											if (callback.callOnSuccessFromUiThread() && 
													Looper.getMainLooper().getThread() != Thread.currentThread()) {
												new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
											} else {
												callback.onSuccess(null);
											}
											return;
										}
										final double amountOfWater = RecipePurineCalculator.estimateWaterAmount(ingredients, waterReduction);
										if (data.getNumberOfPortions() > 0) {
											// Example: 500 g of ingredients, 100 g estimated water
											// and 4 portions give (500 - 100) / 4 = 100 g per
											// portion. Results below 0.1 produce no portion.
											final double weightPerPortion = 
													(totalWeight - amountOfWater) / (double) data.getNumberOfPortions();
											if (weightPerPortion >= 0.1) {
												portion = new Portion();
												// The portion id equals the recipe id, which matches
												// the key the cache lookup above uses.
												portion.setId(recipeId);
												portion.setFoodId(recipeId);
												portion.setPortionFactor(1.0);
												portion.setPredefinedPortionUnit(PredefinedPortionUnit.SERVING_REGULAR);
												portion.setWeightOrVolume(weightPerPortion);
												portion.setCustomUnit(null);
												portion.setReadOnly(true);
												portion.setExternalId(-1L);
											} else {
												portion = null;
											}
										} else {
											portion = null;
										}
									} else {
										portion = null;
									}
								} else {
									if (callback.callOnSuccessFromUiThread() && 
											Looper.getMainLooper().getThread() != Thread.currentThread()) {
										new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
									} else {
										callback.onSuccess(null);
									}
									return;
								}
								final List<Portion> portions = new ArrayList<Portion>(1);
								if (portion != null) {
									portions.add(portion);
									// Only real portions are cached, so a recipe without one is
									// recomputed on each uncached call.
									getVirtualPortionCache(CcnfLocalDatabaseAccess.this).add(portion);
								}
								if (callback.callOnSuccessFromUiThread() 
										&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
									new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(portions));
								} else {
									callback.onSuccess(portions);
								}
							}
							
							@Override
							public boolean callOnSuccessFromUiThread() {
								return false;
							}

							@Override
							public void onCancelled() {
								callback.onCancelled();
							}

							@Override
							public void onFailure(final IDataAccessError errorObject) {
								callback.onFailure(errorObject);
							}
						};
						// The ids follow the ingredient order and may repeat when a food is used
						// twice.
						final List<Long> ids = new ArrayList<Long>(data.getIngredients().size());
						for (final IngredientData ingredientData : data.getIngredients()) {
							ids.add(ingredientData.getFoodId());
						}
						((ICcnfAppContext) activity.getAppContext()).getDataAccess().getFoods(activity,
								(ICcnfAppContext) activity.getAppContext(), foodMapCallback, ids, true);
					} else {
						if (callback.callOnSuccessFromUiThread() 
								&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
							new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
						} else {
							callback.onSuccess(null);
						}
					}
				}

				@Override
				public void onFailure(final IDataAccessError dataAccessError) {
					callback.onFailure(dataAccessError);
				}
			
			};
			((ICcnfAppContext) activity.getAppContext()).getDataAccess().getRecipeData(activity, recipeCallback, recipeId);
		}
	}

	@Override
	public void getWeightByDate(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<BodyWeight> callback,
			final DateNoTime date, final boolean useCache) {
		// With useCache off, the cache is neither read nor filled.
		final BodyWeight weight = (useCache) ? this.bodyWeightCache
			.get(date) : null;
		if (weight == null) {
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight>(activity, callback, this) {
				@Override
				protected BodyWeight fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
					final BodyWeight loadedWeight = database.getWeightByDate(date);
					// A date with no stored weight is not cached, so it is queried again next
					// time.
					if (loadedWeight != null && useCache) {
						getBodyWeightCache(CcnfLocalDatabaseAccess.this).add(loadedWeight);
					}
					return loadedWeight;
				}
				
			});
		} else {
			if (callback.callOnSuccessFromUiThread() 
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(weight));
			} else {
				callback.onSuccess(weight);
			}
		}
	}

	@Override
	public void getWeightsByDates(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Map<DateNoTime, BodyWeight>> callback,
			final Set<DateNoTime> dates, final boolean useCache) {
		final Map<DateNoTime, BodyWeight> resultMap = new HashMap<DateNoTime, BodyWeight>(dates.size());
		final Map<DateNoTime, List<DateNoTime>> fixedToOrigMap = new HashMap<DateNoTime, List<DateNoTime>>(dates.size());
		final Set<DateNoTime> remainingDates = new HashSet<DateNoTime>();
		for (final DateNoTime date : dates) {
			fixedToOrigMap.computeIfAbsent(date, key -> new ArrayList<DateNoTime>(5)).add(date);
			// Cached weights go into the result now; only the missing dates reach the database.
			final BodyWeight weight = (useCache) ? this.bodyWeightCache.get(date) : null;
			if (weight != null) {
				resultMap.put(date, weight);
			} else {
				remainingDates.add(date);
			}
		}
		// An empty date set, or one fully served from the cache, answers at once without a task.
		if (remainingDates.isEmpty()) {
			if (callback.callOnSuccessFromUiThread() 
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(resultMap));
			} else {
				callback.onSuccess(resultMap);
			}
		} else {
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, BodyWeight>>(activity, callback, this) {
				@Override
				protected Map<DateNoTime, BodyWeight> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
					for (final DateNoTime fixedDate : remainingDates) {
						final BodyWeight loadedWeight = database.getWeightByDate(fixedDate);
						// Dates without a stored weight stay absent from the map rather than
						// mapping to null.
						if (loadedWeight != null) {
							if (useCache) {
								getBodyWeightCache(CcnfLocalDatabaseAccess.this).add(loadedWeight);
							}
							final List<DateNoTime> originalDates = fixedToOrigMap.get(fixedDate);
							if (originalDates != null) {
								for (final DateNoTime origDate : originalDates) {
									resultMap.put(origDate, loadedWeight);
								}
							}
						}
					}
					return resultMap;
				}
				
			});
		}
	}

	@Override
	public void getWeightsFromToDates(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<BodyWeight>> callback,
			final DateNoTime startDate, final DateNoTime endDate) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<BodyWeight>>(activity, callback, this) {
			@Override
			protected List<BodyWeight> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				return database.getWeightsFromToDates(startDate, endDate);
			}
			
		});
	}

	@Override
	public void getWeightsNumberToDate(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<BodyWeight>> callback,
			final DateNoTime endDate, final int max) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<BodyWeight>>(activity, callback, this) {
			@Override
			protected List<BodyWeight> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				return database.getWeightsNumberToDate(endDate, max);
			}
			
		});
	}

	@Override
	public void insertBarcode(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback,
			final BarcodeAssignment entry, final boolean replaceExisting) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {
			@Override
			protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				// Without replaceExisting, an existing assignment is left untouched, and the
				// callback still reports success.
				if (replaceExisting || !database.existsBarcode(entry)) {
					database.insertBarcode(entry);
				}
				return null;
			}
			
		});
	}

	@Override
	public void insertConsumption(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Long> callback,
			final Consumption entry) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, callback, this) {
			@Override
			protected Long fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				final long id = database.insertConsumption(entry);
				// A negative id leaves the entry's id unchanged and is passed on to the callback
				// as is.
				if (id >= 0) {
					entry.setId(id);
				}
				return id;
			}
			
		});
	}

	@Override
	public void insertConsumptions(
			final AbstractCalneNiaActivity<?> activity,
			final IDataAccessCallback<List<Long>> callback, 
			final List<Consumption> consumptions) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<List<Long>>(activity, callback, this) {
			@Override
			protected List<Long> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				// The ids follow the order of the input list, one per consumption, including
				// negative ones for failed inserts.
				final List<Long> ids = new ArrayList<Long>(consumptions.size());
				for (final Consumption consumption : consumptions) {
					final long id = database.insertConsumption(consumption);
					if (id >= 0) {
						consumption.setId(id);
					}
					ids.add(id);
				}
				return ids;
			}
			
		});
	}

	@Override
	public void insertDailyValue(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Long> callback,
			final DailyValue entry) {
		// Without one of these features nothing is stored. -1 is reported as a success, the same
		// negative id a failed insert would return.
		if (!((ICcnfAppContext) activity.getAppContext()).isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, 
				FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
			// ignore feature when not activated
			if (callback.callOnSuccessFromUiThread() 
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(-1L));
			} else {
				callback.onSuccess(-1L);
			}
		} else {
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, callback, this) {
				@Override
				protected Long fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
					return database.insertDailyValue(entry);
				}
				
			});
		}
	}

	@Override
	public void insertEvent(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Long> callback, final Event event) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, callback, this) {
			@Override
			protected Long fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				final long id = database.insertEvent(event);
				// The cache is cleared after the insert so later reads do not return an event list
				// without the new entry.
				CcnfLocalDatabaseAccess.this.clearEventCache();
				return id;
			}
			
		});
	}
	
}
