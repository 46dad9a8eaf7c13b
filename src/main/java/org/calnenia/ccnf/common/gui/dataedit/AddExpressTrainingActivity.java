/*
 * Express variant of the training editor. It hides the details view and the details and feedback
 * menu items, and it loads its data in a chain of asynchronous steps. First the training's date
 * may be moved onto the day passed in the "extraDisplayDate" extra. Next the body weight for that
 * day is loaded and turned into the value given to setCurrentWeightKg. Last, the express sport is
 * loaded by id and attached to the training. Every outcome of the weight load ends in exactly one
 * call on the caller's callback.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;

import activity.MealResolver;
import energy2.ReferenceCriteriaTable;
import app.dataload.BodyWeightLoader;

public class AddExpressTrainingActivity extends AddTrainingActivity {

    @Override
    protected void showDetails() {
        // NOOP
    }

    @Override
    protected void loadTrainingData(final IDataAccessCallback callback) {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // check if date was given by an extra
            final long extraDateValue = extras.getLong("extraDisplayDate", -1);
            // The extra defaults to -1, so a missing extra is ignored, and so is a value of zero.
            if (extraDateValue > 0) {
                // adjust the given date to the matching meal, or else to the existing time of day
                final DateNoMilliseconds existingDate = getTraining2().getDate();
                // The meal is resolved from the training's current date. If one matches, the new
                // day is aligned to that meal; if not, the existing time of day is carried over to
                // the new day.
                Meal meal = MealResolver.resolveMeal(this, getAppContext().getPreferences(), existingDate);
                final DateNoMilliseconds dateNoMilliseconds;
                if (meal != null) {
                    dateNoMilliseconds = meal.adjustDateForMeal(new DateNoMilliseconds(extraDateValue));
                } else {
                    dateNoMilliseconds =
                            DateUtil.adjustDateForTime(new DateNoMilliseconds(extraDateValue), existingDate);
                }
                getTraining2().setDate(dateNoMilliseconds);
            }
        }

        // The weight lookup needs only the calendar day, so the time is dropped.
        final DateNoTime date = new DateNoTime(getTraining2().getDate().toDate());
        final IDataAccessCallback weightCallback = new IDataAccessCallback() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                // onSuccess may run off the UI thread. The inner sport callback passes on the
                // caller's own choice instead.
                return false;
            }

            @Override
            public void onSuccess(final Object result) {
                applyWeight((BodyWeight) result);
            }

            public void applyWeight(final BodyWeight bodyWeight) {
                double weightKg;
                if (bodyWeight == null) {
                    // A default of 75 kg is used when no weight is recorded for that day.
                    weightKg = 75.0;
                } else {
                    weightKg = bodyWeight.getWeightKg();
                }
                final CcnfPreferences preferences = getAppContext().getPreferences();
                // When training energy is not based on weight, the value handed on is the
                // reference energy per hour. For example, a table energy of 1800 divided by 24
                // gives 75. If that result is below 0.1, the weight is kept instead, and a weight
                // below 0.1 falls back to 75.
                if (!preferences.isWeightForTrainingEnergy(AddExpressTrainingActivity.this)) {
                    final double caloriesPerHour = new ReferenceCriteriaTable(AddExpressTrainingActivity.this, weightKg, 0, true,
                            preferences).getEnergy() / 24;
                    if (caloriesPerHour < 0.1) {
                        if (weightKg < 0.1) {
                            weightKg = 75.0; 
                        }
                    } else {
                        weightKg = caloriesPerHour;
                    }
                }
                setCurrentWeightKg(weightKg);

                loadExpressSport();
            }

            private void loadExpressSport() {
                // A negative id means no express sport is available. The caller is told the load
                // was cancelled and the activity closes.
                final long sportId = getAppContext().getFakeExpressSportId();
                if (sportId < 0) {
                    callback.onCancelled();
                    finish();
                    return;
                }

                getTraining2().setSportId(sportId);
                // The old sport object is cleared so that only the freshly loaded sport, if there
                // is one, stays attached to the new id.
                getTraining2().setSport(null);

                final IDataAccessCallback innerCallback = new IDataAccessCallback() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return callback.callOnSuccessFromUiThread();
                    }

                    @Override
                    public void onSuccess(final Object result) {
                        applySport((Sport) result);
                    }

                    public void applySport(final Sport sport) {
                        // A null sport still counts as success and leaves the sport unset; the
                        // fragment then shows the unknown-name text.
                        if (sport != null) {
                            getTraining2().setSport(sport);
                        }
                        // No result object is passed on, because the loaded data lives on the
                        // training itself.
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onCancelled() {
                        callback.onCancelled();
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        callback.onFailure(error);
                    }
                };

                getAppContext().getDataAccess().getSport(AddExpressTrainingActivity.this, innerCallback, sportId, false);
            }

            @Override
            public void onCancelled() {
                setCurrentWeightKg(75.0);
                callback.onCancelled();
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                // A failed weight load does not stop the form. The error is reported, the 75 kg
                // default is used, and sport loading goes on.
                handleDataAccessError(error);

                setCurrentWeightKg(75.0);
                loadExpressSport();
            }

        };
        BodyWeightLoader.getWeightByDate(this, getAppContext().getDataAccess(), weightCallback, date, true);
    }

    @Override
    protected int getActivityLayoutId() {
        return R.layout.add_express_training_activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        devLog("AddExpressTrainingActivity", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The items are hidden after the superclass has built the menu. The null checks cover
        // layouts that lack these items.
        final boolean result = super.onPrepareOptionsMenu(menu);
        final MenuItem detailsItem = menu.findItem(R.id.detailsButton);
        if (detailsItem != null) {
            detailsItem.setVisible(false);
        }
        final MenuItem feedbackItem = menu.findItem(R.id.feedbackButton);
        if (feedbackItem != null) {
            feedbackItem.setVisible(false);
        }
        return result;
    }

}
