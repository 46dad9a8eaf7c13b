package org.calnenia.ccnf.common.io.database;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.SportNameComparator;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.RecipeDataConverter;
import org.calnenia.ccnf.common.io.database.converter.SportConverter;
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.database.util.RecentlyUsedObject;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength;

public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private AppLocale dbLocale;

    private SQLiteDatabase database;

    private long fakeExpressSportId = -1;

    private long garmeRaSportId = -1;

    private final IDatabaseEntryConverter bodyWeightConverter = new BodyWeightConverter();

    private final IDatabaseEntryConverter recipeDataConverter = new RecipeDataConverter();

    private final IDatabaseEntryConverter sportConverter = new SportConverter();

    private final IDatabaseEntryConverter trainingConverter = new TrainingConverter();

    private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

    private List<Sport> getRecentlyUsedSportsViaAlphabet(DatabaseIdCache<Sport> usedSportsCache,
            RecentlyUsedSearchLength searchLength) {
        List<Sport> sports = new ArrayList<>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (072)");
                return sports;
            }
        }
        final int actualSearchLength = searchLength.getSearchLength();
        final Set<Long> recentlyUsedSportIds = new HashSet<>(actualSearchLength / 2);
        Cursor myCursor = null;
        try {
            myCursor = getAllTrainingsAsCursor();
            if (myCursor != null && myCursor.moveToFirst()) {
                int trainingCount = 0;
                do {
                    final Training training = (Training) this.trainingConverter.convertCursorToEntry(
                            myCursor, this.dbLocale);
                    if (training != null) {
                        trainingCount++;
                        recentlyUsedSportIds.add(training.getSportId());
                    }
                } while (myCursor.moveToNext() && trainingCount < actualSearchLength / 2);
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("trainingentry"),
                    "Cannot get recently used sports by alphabet.", e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        if (this.encryptedGarmeRaDb != null) {
            recentlyUsedSportIds.addAll(this.encryptedGarmeRaDb.getRecentlyUsedSportIdsDesc(
                    searchLength));
        }

        if (recentlyUsedSportIds.isEmpty()) {
            return sports;
        }
        for (final Long sportId : recentlyUsedSportIds) {
            if (sportId == this.fakeExpressSportId && this.fakeExpressSportId > 0L) {
                continue;
            }
            if (sportId == this.garmeRaSportId && this.garmeRaSportId > 0L) {
                continue;
            }
            // this sport ID is never listed as recently used
            if (sportId.longValue() == 455L) {
                continue;
            }
            Sport sport = usedSportsCache == null ? null : usedSportsCache.get(sportId);
            if (sport == null) {
                sport = getSport(sportId);
            }
            if (sport == null) {
                Log.e(Util.cutLogTag("sportentry"), "Missing sport for ID " + sportId + "!");
            } else if (!sport.isDeleted()) {
                sports.add(sport);
            }
        }
        recentlyUsedSportIds.clear();
        sports.sort(new SportNameComparator());
        return sports;
    }

    @SuppressLint("UseSparseArrays")
    private List<Sport> getRecentlyUsedSportsViaDate(DatabaseIdCache<Sport> usedSportsCache,
            RecentlyUsedSearchLength searchLength) {
        List<Sport> sports = new ArrayList<>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (073)");
                return sports;
            }
        }
        int actualSearchLength = searchLength.getSearchLength();
        final Map<Long, Long> recentlyUsedSportIdDates = new HashMap<>(actualSearchLength);
        Cursor myCursor = null;
        try {
            myCursor = getAllTrainingsAsCursor();
            if (myCursor != null && myCursor.moveToFirst()) {
                int trainingCount = 0;
                do {
                    final Training training = (Training) this.trainingConverter.convertCursorToEntry(
                            myCursor, this.dbLocale);
                    if (training != null) {
                        trainingCount++;
                        final Long sportId = training.getSportId();
                        final long sportDate = training.getChangeDate().getTime();
                        final Long existingSportDate = recentlyUsedSportIdDates.get(sportId);
                        if (existingSportDate == null || sportDate > existingSportDate.longValue()) {
                            recentlyUsedSportIdDates.put(sportId, Long.valueOf(sportDate));
                        }
                    }
                } while (myCursor.moveToNext() && trainingCount < actualSearchLength);
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot get recently used sports by date.", e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        if (this.encryptedGarmeRaDb != null) {
            this.encryptedGarmeRaDb.getRecentlyUsedSportIdsViaDate(searchLength).forEach(
                    (sportId, date) -> {
                        final Long existingSportDate = recentlyUsedSportIdDates.get(sportId);
                        if (existingSportDate == null
                                || date.longValue() > existingSportDate.longValue()) {
                            recentlyUsedSportIdDates.put(sportId, date);
                        }
                    });
        }
        if (!recentlyUsedSportIdDates.isEmpty()) {
            final List<RecentlyUsedObject> recentlyUsedObjects = new ArrayList<>(
                    recentlyUsedSportIdDates.size());
            for (final Long sportId : recentlyUsedSportIdDates.keySet()) {
                final Long date = recentlyUsedSportIdDates.get(sportId);
                if (date != null) {
                    recentlyUsedObjects.add(new RecentlyUsedObject(sportId.longValue(), false, 1, date
                            .longValue()));
                }
            }
            recentlyUsedSportIdDates.clear();
            Collections.sort(recentlyUsedObjects);
            for (RecentlyUsedObject rUO : recentlyUsedObjects) {
                final long sportId = rUO.getId();
                if (sportId == this.fakeExpressSportId && this.fakeExpressSportId > 0L) {
                    continue;
                }
                if (sportId == this.garmeRaSportId && this.garmeRaSportId > 0L) {
                    continue;
                }
                // this sport ID is never listed as recently used
                if (sportId == 455L) {
                    continue;
                }
                Sport sport = usedSportsCache == null ? null : usedSportsCache.get(sportId);
                if (sport == null) {
                    sport = getSport(sportId);
                }
                if (sport == null) {
                    Log.e(Util.cutLogTag("sportentry"), "Missing sport for ID " + sportId + "!");
                } else if (!sport.isDeleted()) {
                    sports.add(sport);
                }
            }
        }
        return sports;
    }

    @SuppressLint("UseSparseArrays")
    private List<Sport> getRecentlyUsedSportsViaFrequency(DatabaseIdCache<Sport> usedSportsCache,
            RecentlyUsedSearchLength searchLength) {
        List<Sport> sports = new ArrayList<>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (074)");
                return sports;
            }
        }
        final int actualSearchLength = searchLength.getSearchLength();
        final Map<Long, Integer> recentlyUsedSportIdCounts = new HashMap<>(actualSearchLength);
        final Map<Long, Long> recentlyUsedSportIdDates = new HashMap<>(actualSearchLength);
        Cursor myCursor = null;
        try {
            myCursor = getAllTrainingsAsCursor();
            if (myCursor != null && myCursor.moveToFirst()) {
                int trainingCount = 0;
                do {
                    final Training training = (Training) this.trainingConverter.convertCursorToEntry(
                            myCursor, this.dbLocale);
                    if (training != null) {
                        trainingCount++;
                        final Long sportId = training.getSportId();
                        recentlyUsedSportIdCounts.merge(sportId, Integer.valueOf(1), Integer::sum);
                        final Long sportDate = Long.valueOf(training.getChangeDate().getTime());
                        final Long existingSportDate = recentlyUsedSportIdDates.get(sportId);
                        if (existingSportDate == null
                                || sportDate.longValue() > existingSportDate.longValue()) {
                            recentlyUsedSportIdDates.put(sportId, sportDate);
                        }
                    }
                } while (myCursor.moveToNext() && trainingCount < actualSearchLength);
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot get recently used sports by frequency.", e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        if (this.encryptedGarmeRaDb != null) {
            final Pair<Map<Long, Integer>, Map<Long, Long>> pair =
                    this.encryptedGarmeRaDb.getRecentlyUsedSportIdsViaFrequency(searchLength);
            final Map<Long, Integer> morePairs = pair.getFirst();
            final Map<Long, Long> moreDates = pair.getSecond();

            morePairs.forEach((sportId, count) -> {
                recentlyUsedSportIdCounts.merge(sportId, count, Integer::sum);
                final Long date = moreDates.get(sportId);
                if (date != null) {
                    final Long existingSportDate = recentlyUsedSportIdDates.get(sportId);
                    if (existingSportDate == null || date > existingSportDate.longValue()) {
                        recentlyUsedSportIdDates.put(sportId, date);
                    }
                }
            });
        }
        if (!recentlyUsedSportIdCounts.isEmpty()) {
            final List<RecentlyUsedObject> recentlyUsedObjects = new ArrayList<>(
                    recentlyUsedSportIdCounts.size());
            for (final Long sportId : recentlyUsedSportIdCounts.keySet()) {
                final Integer count = recentlyUsedSportIdCounts.get(sportId);
                final Long date = recentlyUsedSportIdDates.get(sportId);
                if (count != null && date != null) {
                    recentlyUsedObjects.add(new RecentlyUsedObject(sportId.longValue(), false, count
                            .intValue(), date.longValue()));
                }
            }
            recentlyUsedSportIdCounts.clear();
            recentlyUsedSportIdDates.clear();
            Collections.sort(recentlyUsedObjects);
            for (RecentlyUsedObject rUO : recentlyUsedObjects) {
                final long sportId = rUO.getId();
                if (sportId == this.fakeExpressSportId && this.fakeExpressSportId > 0L) {
                    continue;
                }
                if (sportId == this.garmeRaSportId && this.garmeRaSportId > 0L) {
                    continue;
                }
                // this sport ID is never listed as recently used
                if (sportId == 455L) {
                    continue;
                }
                Sport sport = usedSportsCache == null ? null : usedSportsCache.get(sportId);
                if (sport == null) {
                    sport = getSport(sportId);
                }
                if (sport == null) {
                    Log.e(Util.cutLogTag("sportentry"), "Missing sport for ID " + sportId + "!");
                } else if (!sport.isDeleted()) {
                    sports.add(sport);
                }
            }
        }
        return sports;
    }

    private List<RecipeData> getRecipeDatasThatMatchPattern(String fullTextSearchString) {
        final List<RecipeData> recipeDatas = new ArrayList<>();
        Cursor myCursor = null;
        try {
            final StringBuilder sb = new StringBuilder(80).append("SELECT * FROM ");
            sb.append("recipedata").append(" WHERE ( ").append(fullTextSearchString)
                    .append(" )").append(" LIMIT ").append(500);
            myCursor = this.database.rawQuery(sb.toString(), null);
            if (myCursor.moveToFirst()) {
                do {
                    final RecipeData recipeData = (RecipeData) this.recipeDataConverter.convertCursorToEntry(
                            myCursor, this.dbLocale);
                    if (recipeData != null) {
                        recipeDatas.add(recipeData);
                    }
                } while (myCursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("recipedata"), "Cannot get matching recipe data.", e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return recipeDatas;
    }

    private Long getSortColumnDateValue(Cursor myCursor, IDatabaseEntryConverter converter) {
        try {
            final long columnSortIndex = myCursor.getLong(converter.getColumnSortIndex(this.dbLocale));
            return Long.valueOf(columnSortIndex);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private List<Sport> getSportsThatMatchPattern(String fullTextSearchString, boolean withSportType) {
        final List<Sport> sports = new ArrayList<>();
        final int columnSortIndex = this.sportConverter.getColumnSortIndex(this.dbLocale);
        Cursor myCursor = null;
        try {
            final StringBuilder sb = new StringBuilder(80);
            sb.append("SELECT * FROM ").append("sportentry");
            sb.append(" WHERE ( ").append(fullTextSearchString).append(" )");
            if (withSportType) {
                sb.append(" AND ").append(ISportTableProperties.DB_COLUMNS[7]);
                sb.append(" = 0");
            }
            sb.append(" ORDER BY ");
            sb.append(ISportTableProperties.DB_COLUMNS[columnSortIndex]);
            sb.append(' ');
            sb.append(this.sportConverter.getSortOrder());
            myCursor = this.database.rawQuery(sb.toString(), null);
            if (myCursor.moveToFirst()) {
                do {
                    final Sport sport = (Sport) this.sportConverter
                            .convertCursorToEntry(myCursor, this.dbLocale);
                    if (sport != null) {
                        sports.add(sport);
                    }
                } while (myCursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("sportentry"), "Cannot get matching sport.", e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return sports;
    }

    private BodyWeight getWeightByDateUnencrypted(final DateNoTime date) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (037)");
                return null;
            }
        }
        final long dateLong = ((BodyWeightConverter) this.bodyWeightConverter).convertDateToDatabase(date);
        Cursor myCursor = null;
        try {
            myCursor = this.database.query("weightentry", null,
                    IBodyWeightTableProperties.DB_COLUMNS[3] + '=' + dateLong,
                    null, null, null, null);
            if (myCursor.moveToFirst()) {
                return (BodyWeight) this.bodyWeightConverter.convertCursorToEntry(myCursor, this.dbLocale);
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("weightentry"),
                    "Unable to run query, date " + dateLong + '.');
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return null;
    }

    private void handleMultipleId(final IIdProvider entity, final String tableName,
            String idColumnName, final IDatabaseEntryConverter converter) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tableName), "Database not open! (118)");
                return;
            }
        }
        delete(entity.getId(), tableName, idColumnName);
        insert(entity, tableName, converter);
        Log.d(Util.cutLogTag(tableName), "Removed duplicate entries with ID " + entity.getId()
                + '.');
    }
}
