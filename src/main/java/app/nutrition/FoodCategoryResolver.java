package app.nutrition;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.SimpleArrayMap;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

/**
 * Helper for getting the full path of a food (with categories). Results are cached to reduce
 * the number of slow database calls.
 *
 */
public final class FoodCategoryResolver implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final Object lock = new Object();
  private static FoodCategoryResolver instance;

  /**
   * Returns a static instance of this helper. May create a new object.
   * @param appContext Context
   * @param prefs Preferences
   * @return an instance of this helper
   */
  public static FoodCategoryResolver getInstance(Context appContext, CcnfPreferences prefs) {
    // Lazy singleton. The context and prefs are used only by the call that creates the instance;
    // later calls ignore them.
    synchronized (lock) {
      if (instance == null) {
        instance = new FoodCategoryResolver(appContext, prefs);
      }
    }
    return instance;
  }

  /**
   * Keyed by food id, holding the finished path string. Only successful walks store an entry.
   */
  private final SimpleArrayMap<Long, String> foodPathCache = new SimpleArrayMap<>();
  private final SimpleArrayMap<Long, String> sportsPathCache = new SimpleArrayMap<>();

  private FoodCategoryResolver(Context context, CcnfPreferences prefs) {
    prefs.registerOnSharedPreferenceChangeListener(context, this);
  }

  /**
   * Walks upwards from categoryId, one asynchronous lookup per level, putting each parent's name
   * in front. A leaf "Fruit" under "Food" ends as "Food / Fruit". The walk stops on a null
   * category or a parent id of zero or less, and both ends cache and report the path.
   */
  private void resolveFoodCategoryPath(final AbstractDbAccessingActivity activity,
      final IDataAccessCallback callback, final long originalFoodId, final long categoryId,
      final StringBuilder pathBuilder) {
    final IDataAccessCallback resolveFoodPathcallback = new IDataAccessCallback() {@Override
      public void onSuccess(Object result) {
        final Category category = (Category) result;
        if (category == null) {
          final String path = pathBuilder.toString();
          foodPathCache.put(originalFoodId, path);
          callback.onSuccess(path);
        } else {
          // The separator goes only between names, so the path never starts or ends with " / ".
          if (pathBuilder.length() != 0) {
            pathBuilder.insert(0, " / ");
          }
          pathBuilder.insert(0, category.getName());
          final long parentCategoryId = category.getParentId();
          if (parentCategoryId > 0) {
            resolveFoodCategoryPath(activity, callback, originalFoodId, parentCategoryId,
                pathBuilder);
          } else {
            final String path = pathBuilder.toString();
            foodPathCache.put(originalFoodId, path);
            callback.onSuccess(path);
          }
        }
      }

      @Override
      public void onFailure(IDataAccessError error) {
        // Failure and cancellation go straight to the caller and nothing is cached, so the next
        // request queries again.
        callback.onFailure(error);
      }

      @Override
      public void onCancelled() {
        callback.onCancelled();
      }

      @Override
      public boolean callOnSuccessFromUiThread() {
        return callback.callOnSuccessFromUiThread();
      }
    };
    activity.getAppContext().getDataAccess().getFoodCategory(activity, resolveFoodPathcallback,
        categoryId);
  }

  /**
   * Same walk as for food, with its own cache. Here failures go to the activity's error handling,
   * so the caller's callback does not receive them; cancellation is passed on to the caller.
   */
  private void resolveSportsCategoryPath(final AbstractDbAccessingActivity activity,
      final IDataAccessCallback callback, final long originalSportsId, final long categoryId,
      final StringBuilder pathBuilder) {
    final IDataAccessCallback resolveSportsPathcallback = new IDataAccessCallback() {@Override
      public void onSuccess(Object result) {
        final Category category = (Category) result;
        if (category == null) {
          final String path = pathBuilder.toString();
          sportsPathCache.put(originalSportsId, path);
          callback.onSuccess(path);
        } else {
          if (pathBuilder.length() != 0) {
            pathBuilder.insert(0, " / ");
          }
          pathBuilder.insert(0, category.getName());
          final long parentCategoryId = category.getParentId();
          if (parentCategoryId > 0) {
            resolveSportsCategoryPath(activity, callback, originalSportsId, parentCategoryId,
                pathBuilder);
          } else {
            final String path = pathBuilder.toString();
            sportsPathCache.put(originalSportsId, path);
            callback.onSuccess(path);
          }
        }
      }

      @Override
      public void onFailure(IDataAccessError error) {
        activity.handleDataAccessError(error);
      }

      @Override
      public void onCancelled() {
        callback.onCancelled();
      }

      @Override
      public boolean callOnSuccessFromUiThread() {
        return callback.callOnSuccessFromUiThread();
      }
    };
    activity.getAppContext().getDataAccess().getSportsCategory(activity, resolveSportsPathcallback,
        categoryId);
  }

  /**
   * Loads a food path for a given food id. The callback is also used if the path is already cached.
   * @param activity a <tt>AbstractDbAccessingActivity</tt> instance (needed to access the database)
   * @param callback a callback for receiving the path or onCancelled events. May be called from
   *     the main (UI) thread or not - depending on
   *     callback's {@link IDataAccessCallback#callOnSuccessFromUiThread()} method.
   * @param foodId the id of the food for which the path should be loaded - if zero or negative,
   *     only an empty path is returned
   */
  public void loadFoodPath(final AbstractDbAccessingActivity activity,
      final IDataAccessCallback callback, long foodId) {
    if (activity == null) {
      throw new IllegalArgumentException("activity was null");
    }
    if (callback == null) {
      throw new IllegalArgumentException("callback was null");
    }
    // A non-positive id gives an empty path with no database access and no cache entry.
    if (foodId <= 0) {
      // The result is posted to the main looper only when the callback asks for the UI thread and
      // this is another thread. Otherwise onSuccess runs synchronously inside this call.
      if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread()
          != Thread.currentThread()) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(""));
      } else {
        callback.onSuccess("");
      }
    } else {
      final String cachedFoodPath = this.foodPathCache.get(foodId);
      if (cachedFoodPath != null) {
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread()
            != Thread.currentThread()) {
          new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(cachedFoodPath));
        } else {
          callback.onSuccess(cachedFoodPath);
        }
      } else {
        // The food id is both the cache key and the first id looked up. The walk starts from the
        // food entry itself.
        resolveFoodCategoryPath(activity, callback, foodId, foodId, new StringBuilder());
      }
    }
  }

  /**
   * Loads a sports path for a given sports id. The callback is also used if the path is already
   * cached.
   * @param activity a <tt>AbstractDbAccessingActivity</tt> instance (needed to access the database)
   * @param callback a callback for receiving the path or onCancelled events. May be called from
   *     the main (UI) thread or not - depending on
   *     callback's {@link IDataAccessCallback#callOnSuccessFromUiThread()} method.
   * @param sportsId the id of the sports entry for which the path should be loaded - if zero or
   *     negative, only an empty path is returned
   */
  public void loadSportsPath(final AbstractDbAccessingActivity activity,
      final IDataAccessCallback callback, long sportsId) {
    if (activity == null) {
      throw new IllegalArgumentException("activity was null");
    }
    if (callback == null) {
      throw new IllegalArgumentException("callback was null");
    }
    if (sportsId <= 0) {
      if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread()
          != Thread.currentThread()) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(""));
      } else {
        callback.onSuccess("");
      }
    } else {
      final String cachedSportsPath = this.sportsPathCache.get(sportsId);
      if (cachedSportsPath != null) {
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread()
            != Thread.currentThread()) {
          new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(cachedSportsPath));
        } else {
          callback.onSuccess(cachedSportsPath);
        }
      } else {
        resolveSportsCategoryPath(activity, callback, sportsId, sportsId, new StringBuilder());
      }
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // A null key, as sent when preferences are cleared, or a db locale change drops both caches.
    // Cached paths were built under the previous setting.
    if (key == null || "dblocale".equals(key)) {
      this.foodPathCache.clear();
      this.sportsPathCache.clear();
    }
  }
}
