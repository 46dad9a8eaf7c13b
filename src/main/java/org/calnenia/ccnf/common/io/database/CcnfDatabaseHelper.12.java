package org.calnenia.ccnf.common.io.database;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import app.counting.IdRangeRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm;
import org.calnenia.ccnf.common.io.data.PhoneticCode;
import org.calnenia.ccnf.common.io.database.converter.FoodConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.util.IdHitCounter;
import org.calnenia.ccnf.common.io.database.util.ObjectWithScore;
import org.calnenia.ccnf.common.io.database.util.PermutationUtil;
import org.calnenia.ccnf.common.io.database.util.ScoreCalculator;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Food queries against the SQLite database, with results from the encrypted offline database
 * merged in when one is set. Every query opens the database on demand and returns an empty list if
 * that fails.
 */
public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase,
        SharedPreferences.OnSharedPreferenceChangeListener {

    // Single entry converter instances
    private final IDatabaseEntryConverter foodConverter = new FoodConverter();

    // DB variables
    private SQLiteDatabase database;
    /**
     * Selects the no-accent and sort columns and is passed to the converter for every row read.
     */
    private AppLocale dbLocale;

    // offline encrypted database
    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;

    /**
     * Returns non-deleted foods whose ID lies between 100001 and 300000 and whose column 42 equals
     * one of uploadIds. An empty collection returns an empty list without a query; an SQL error is
     * logged and whatever was read before it is returned.
     */
    @Override
    public List<Food> getFoodsForUploadIds(Collection<Long> uploadIds) {
        final List<Food> foodList = new ArrayList<Food>();

        // Opens the database on demand; if that fails, an empty list is returned instead of an
        // error.
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (018z)");
                return foodList;
            }
        }
        if (!uploadIds.isEmpty()) {
			// query foods for the given upload IDs
			final StringBuilder whereBldr = new StringBuilder(40);
			// Each condition is parenthesized so the OR list is evaluated as one term under the
			// ANDs. For IDs {7, 9}: "( c0 > 100000 ) AND ( c0 < 300001 ) AND (  ( c42 = 7 ) OR (
			// c42 = 9 ) )".
			whereBldr.append("( ");
			// limit to the ID range first
			whereBldr.append(IFoodTableProperties.DB_COLUMNS[0]).append(" > ")
					.append(100000L);
			whereBldr.append(" ) AND ( ");
			whereBldr.append(IFoodTableProperties.DB_COLUMNS[0]).append(" < ")
					.append(300001L);
			whereBldr.append(" ) AND ( ");
			// then limit to upload IDs
			int i = 0;
			for (Long nextUploadId : uploadIds) {
				if (i > 0) {
					whereBldr.append(" OR ");
				}
				whereBldr.append(" ( ").append(IFoodTableProperties.DB_COLUMNS[42])
						.append(" = ").append(nextUploadId).append(" )");
				++i;
			}
			whereBldr.append(" )");

			Cursor cursor = null;
			try {
				cursor = database.query("foodentry", IFoodTableProperties.DB_COLUMNS, whereBldr.toString(), null, null, null, null);
				if (cursor.moveToFirst()) {
					// found foods until end of database result
					do {
						final Food food = (Food) foodConverter.convertCursorToEntry(cursor, dbLocale);
						if (food != null && !food.isDeleted()) {
							foodList.add(food);
						}
						// get next element and return if there are no more
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				Log.e(Util.cutLogTag("foodentry"), "Cannot get all foods for upload IDs.", e);
			} finally {
				// Closed in finally so a failed query does not leave the cursor open.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
        return foodList;
    }

    /**
     * Codes in favoritePresets: -1 returns nothing; -2 searches favorites and then appends a
     * general search; -4 searches only user-defined foods; any other value below -2, and every
     * value from 0 up, runs the database LIKE search limited to idRanges. Blank search words
     * return an empty list.
     */
    @Override
    public List<Food> getFoodsThatMatch(final String searchWords, final long favoritePresets, final Collection<IdRange> idRanges, final Collection<IdRange> favoritesRanges, final boolean ignoreDeleted, final List<String> extraSearchTerms, final boolean useScore) {
        final List<Food> result = new ArrayList<Food>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (015)");
                return result;
            }
        }
        // -1 yields nothing even for non-blank search words, but only after the open attempt.
        if (favoritePresets == -1L) {
            return result;
        }
        // empty strings are not searched
        final String preprocessedSearchWords = searchWords.trim();
        if (preprocessedSearchWords.isEmpty()) {
            return result;
        }
        final String[] searchWordsArray = CcnfEncryptedOfflineDatabaseHelper.Companion.splitTextIntoWords(preprocessedSearchWords);

        // build language specific query fields
        final int columnNoAccIndex = this.foodConverter.getColumnNoAccentIndex(this.dbLocale);
        // optimized for default locale (which is the target language for food names and search terms)
        final Locale defaultLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);

        List<Food> list;
        int searchArea = 0;
        // favoritePresets is folded into searchArea: below -2 gives -1, exactly -2 gives 0,
        // anything else gives 1. Only the value 0 is read later, to trigger the follow-up general
        // search.
        if (favoritePresets < -2L) {
            searchArea = -1;
        } else if (favoritePresets == -2L) {
            searchArea = 0;
        } else {
            searchArea = 1;
        }
        // Favorites are filtered in memory by doesMatch against the name lowercased in the display
        // locale; idRanges is not applied here, favoritesRanges limits the set instead.
        if (searchArea == 0) {
            // use favorites only
            list = new ArrayList<Food>();
            // get all foods from favorites
            final List<Food> allFavoriteFoods = getFavoriteFoods(favoritesRanges, ignoreDeleted);
            // add all matching foods to list
            for (Food nextFood : allFavoriteFoods) {
                // are all search words contained in this element?
                if (doesMatch(nextFood.getName().toLowerCase(defaultLocale), searchWordsArray)) {
                    list.add(nextFood);
                }
            }
        } else if (favoritePresets == -4L) {
            // use user-defined foods only
            list = new ArrayList<Food>();
            // get all user-defined foods
            final List<Food> all = getAllUserDefinedFoods(true);
            // add all matching foods to list
            for (Food nextFood : all) {
                // are all search words contained in this element?
                if (doesMatch(nextFood.getName().toLowerCase(defaultLocale), searchWordsArray)) {
                    list.add(nextFood);
                }
            }
        } else {
            // query database for foods matching the search terms
            // build query for LIKE clause
            final StringBuilder whereBldr = new StringBuilder(150);
            // Broad query: a row matches if any single search word matches the no-accent name
            // column for dbLocale or column 71, within idRanges. For "apple pie" that gives four
            // LIKE terms joined by OR, grouped before the AND.
            whereBldr.append("( ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
            // from position 0 all words in the array are to be searched for
            for (int i = 0; i < searchWordsArray.length; i++) {
                if (i > 0) {
                    whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex])
                            .append(" LIKE '");
                }
                // add WHERE clause
                whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWordsArray[i],
                            false)).append('\'');
            }
            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71])
                    .append(" LIKE '");
            for (int i = 0; i < searchWordsArray.length; i++) {
                if (i > 0) {
                    whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71])
                            .append(" LIKE '");
                }
                whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWordsArray[i],
                        false)).append('\'');
            }
            whereBldr.append(" ) AND ( ");
            whereBldr.append(IdRangeRegistry.getInstance().buildIdRangeClause(IFoodTableProperties.DB_COLUMNS[0], idRanges));
            whereBldr.append(" )");
            // query foods from database
            list = getFoodsThatMatchPattern(whereBldr.toString(), ignoreDeleted);

            // With 500 or more broad hits, narrower queries run. When a narrower query returns
            // more rows than the list so far, the list is replaced by its rows; otherwise they are
            // appended after the existing ones.
            if (list.size() >= 500) {
                // many results: run additional, more specific queries
                if (searchWordsArray.length == 1) {
                    // Single word: query both columns again with the pattern built with the flag
                    // set to true, still within idRanges.
                    whereBldr.setLength(0);
                    whereBldr.append("( ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex])
                            .append(" LIKE '");
                    // only one word to search for
                    whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWordsArray[0],
                            true)).append('\'');
                    whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71])
                            .append(" LIKE '");
                    whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWordsArray[0],
                            true)).append('\'');
                    whereBldr.append(" ) AND ( ");
                    whereBldr.append(IdRangeRegistry.getInstance().buildIdRangeClause(IFoodTableProperties.DB_COLUMNS[0], idRanges));
                    whereBldr.append(" )");

                    final List<Food> listRest = getFoodsThatMatchPattern(whereBldr.toString(), ignoreDeleted);

                    if (listRest.size() > list.size()) {
                        // use these results first
                        list.clear();
                    }
                    list.addAll(listRest);

                } else {
                    // more than one word to search for: construct word permutations
                    boolean found = false;
                    final String[] firstFiveSearchWords;
                    // Only the first five words feed the permutations, which keeps the generated
                    // clause bounded. With fewer than six words the original array is used as is;
                    // with seven words, words 0 to 4 are used.
                    if (searchWordsArray.length < 6) {
                        firstFiveSearchWords = searchWordsArray;
                    } else {
                        // use the first five words only
                        firstFiveSearchWords = new String[5];
                        System.arraycopy(searchWordsArray, 0, firstFiveSearchWords, 0, firstFiveSearchWords.length);
                    }

                    if (firstFiveSearchWords.length > 2) {
                        // query permutations of three words
                        whereBldr.setLength(0);

                        final List<List<String>> triplePermutations =
                                new PermutationUtil<String>().generatePermutationsForFixedLength(
                                        new ArrayList<List<String>>(), Arrays.asList(firstFiveSearchWords), 3);
                        // Each three-word entry adds all six orderings on both the no-accent
                        // column and column 71, twelve LIKE terms in all; entries of any other
                        // size are skipped.
                        for (List<String> permutation : triplePermutations) {
                            if (permutation.size() != 3) {
                                continue;
                            }
                            if (whereBldr.length() > 0) {
                                whereBldr.append(" OR ");
                            }
                            whereBldr.append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // all three words ...
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(1), permutation.get(2))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(2), permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(0), permutation.get(2))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(2), permutation.get(0))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(2),
                                    permutation.get(0), permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(2),
                                    permutation.get(1), permutation.get(0))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71]).append(" LIKE '");
                            // all three words ... (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(1), permutation.get(2))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71]).append(" LIKE '");
                            // ... in different order (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(2), permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71]).append(" LIKE '");
                            // ... in different order (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(0), permutation.get(2))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71]).append(" LIKE '");
                            // ... in different order (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(2), permutation.get(0))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71]).append(" LIKE '");
                            // ... in different order (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(2),
                                    permutation.get(0), permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71]).append(" LIKE '");
                            // ... in different order (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(2),
                                    permutation.get(1), permutation.get(0))).append('\'');
                        }
                        // The clause stays empty when no three-word entry was generated, and then
                        // no query runs. The OR chain is wrapped in parentheses here so the AND
                        // with the ID range applies to all of it.
                        if (whereBldr.length() > 0) {
                            whereBldr.insert(0, "( ");
                            whereBldr.append(" ) AND ( ");
                            whereBldr.append(IdRangeRegistry.getInstance().buildIdRangeClause(IFoodTableProperties.DB_COLUMNS[0], idRanges));
                            whereBldr.append(" )");
                            final List<Food> listRest = getFoodsThatMatchPattern(whereBldr.toString(), ignoreDeleted);

                            // found is set only when the three-word query outnumbers the list;
                            // then the list holds just those rows and the two-word step is
                            // skipped.
                            if (listRest.size() > list.size()) {
                                // clear results first
                                found = true;
                                list.clear();
                            }
                            list.addAll(listRest);
                        }
                    }

                    // Runs whenever the three-word step did not replace the list, which includes
                    // every query of exactly two words.
                    if (!found) {
                        // query permutations of two words
                        whereBldr.setLength(0);

                        final List<List<String>> doublePermutations =
                                new PermutationUtil<String>().generatePermutationsForFixedLength(
                                        new ArrayList<List<String>>(), Arrays.asList(firstFiveSearchWords), 2);
                        // Each pair adds both orderings on both columns, four LIKE terms.
                        for (List<String> permutation : doublePermutations) {
                            if (permutation.size() != 2) {
                                continue;
                            }
                            if (whereBldr.length() > 0) {
                                whereBldr.append(" OR ");
                            }
                            whereBldr.append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // both words ...
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(0))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71]).append(" LIKE '");
                            // both words ...
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[71]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(0))).append('\'');
                        }
                        if (whereBldr.length() > 0) {
                            whereBldr.insert(0, "( ");
                            whereBldr.append(" ) AND ( ");
                            whereBldr.append(IdRangeRegistry.getInstance().buildIdRangeClause(IFoodTableProperties.DB_COLUMNS[0], idRanges));
                            whereBldr.append(" )");
                            final List<Food> listRest = getFoodsThatMatchPattern(whereBldr.toString(), ignoreDeleted);

                            if (listRest.size() > list.size()) {
                                // clear results first? (not for 3 or more search strings)
                                if (firstFiveSearchWords.length < 3) {
                                    list.clear();
                                }
                            }
                            list.addAll(listRest);
                        }
                    }
                }
            }

            // search in offline encrypted database
            if (encryptedOfflineDb != null) {
                // The offline search gets the untrimmed searchWords. An offline food is skipped
                // when its ID equals the upload ID of a food already in the list; upload IDs of 0
                // or below are not collected, so such foods never suppress offline ones.
                List<Food> offlineFoods = encryptedOfflineDb.getFoodsThatMatch(searchWords, idRanges);
                if (!offlineFoods.isEmpty()) {
                    // collect upload IDs of the foods found so far
                    Set<Long> uploadIds = list.stream().map(Food::getUploadId).filter(it -> it > 0).collect(Collectors.toSet());
                    // add offline db results that are not already contained
                    if (uploadIds.isEmpty()) {
                        list.addAll(offlineFoods);
                    } else {
                        offlineFoods.stream().filter(it -> !uploadIds.contains(it.getId())).forEach(list::add);
                    }
                }
            }
        }

        // sort by score?
        if (useScore) {
            // get sorted map of found foods
            final Map<ObjectWithScore<Food>, Food> map =
                    createSortedFoodMap(list, favoritePresets, searchWordsArray, extraSearchTerms);
            // add best results first
            result.addAll(map.values());
        } else {
            // add the list of found foods in original order
            result.addAll(list);
        }

        // Repeat the search with favoritePresets 0, which selects the general database search, so
        // the recursion goes only one level deep. Favorite hits stay first; general hits are
        // appended unless an equal Food is already in the result.
        if (searchArea == 0) {
            // we searched for favorite foods
            // -> let's do the same search again but on general data and add the results at the end
            final List<Food> listAll = getFoodsThatMatch(searchWords, 0L, idRanges, favoritesRanges, ignoreDeleted, extraSearchTerms, useScore);

            // got results?
            if (!listAll.isEmpty()) {
                // filter result for duplicates
                if (useScore) {
                    // get sorted map of found foods without duplicates
                    final Map<ObjectWithScore<Food>, Food> mapAll = new TreeMap<ObjectWithScore<Food>, Food>();
                    // The score uses the lowercase no-accent name and brand; a missing brand is
                    // passed as null.
                    for (Food nextItem : listAll) {
                        final String nameNoAccToCheck = nextItem.getNameNoAccent().toLowerCase(defaultLocale);
                        String brandNoAccToCheck;
                        if (nextItem.getBrandNoAccent() == null) {
                            brandNoAccToCheck = null;
                        } else {
                            brandNoAccToCheck = nextItem.getBrandNoAccent().toLowerCase(defaultLocale);
                        }
                        // fill score object to sort result
                        final int score = ScoreCalculator.INSTANCE.calcScore(nameNoAccToCheck,
                                brandNoAccToCheck, nextItem.isNaturalProduct(), searchWordsArray,
                                extraSearchTerms);
                        final ObjectWithScore<Food> scoreObj = new ObjectWithScore<Food>(score, nextItem,
                                nextItem.getId());
                        mapAll.put(scoreObj, nextItem);
                    }

                    if (result.isEmpty()) {
                        // only use results from general search
                        result.addAll(mapAll.values());
                    } else {
                        // add all items that are not yet in the result
                        for (Food nextItem : mapAll.values()) {
                            // Duplicate check relies on Food.equals and scans the whole result for
                            // each item.
                            if (!result.contains(nextItem)) {
                                result.add(nextItem);
                            }
                        }
                    }

                } else {

                    if (result.isEmpty()) {
                        // only use results from general search
                        result.addAll(listAll);
                    } else {
                        // add all items that are not yet in the result
                        for (Food nextItem : listAll) {
                            if (!result.contains(nextItem)) {
                                result.add(nextItem);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Fuzzy search by phonetic codes. Food IDs are ranked by how many code rows hit them and at
     * most 100 foods are taken. Cache hits are added first in rank order, then the remaining IDs
     * are loaded in one query ordered by the locale's sort column, so the final order is not the
     * rank order.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public List<Food> getFoodsThatMatchFuzzy(final String searchWords, final Collection<IdRange> idRanges, final boolean ignoreDeleted, final DatabaseIdCache<Food> cache) {
        final List<Food> result = new ArrayList<Food>();

        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (017)");
                return result;
            }
        }

        final String preprocessedSearchWords = searchWords.trim();
        if (preprocessedSearchWords.isEmpty()) {
            return result;
        }
        // optimized for default locale (which is the target language for food names and search terms)
        final Locale defaultLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
        final String[] wordsToSearchForFilterInput = CcnfEncryptedOfflineDatabaseHelper.Companion.splitTextIntoWords(preprocessedSearchWords);

        // Normalizes the split words in place: search-string characters removed, trimmed,
        // lowercased in the display locale.
        for (int i = 0; i < wordsToSearchForFilterInput.length; ++i) {
            wordsToSearchForFilterInput[i] = removeSearchStringCharacters(wordsToSearchForFilterInput[i]).trim().toLowerCase(defaultLocale);
        }

        final Map<Long, IdHitCounter> objectIdMap = new HashMap<Long, IdHitCounter>();

        // using Double Metaphone as default metaphone algorithm
        final PhoneticAlgorithm phoneticAlgorithm = PhoneticAlgorithm.DOUBLE_METAPHONE;

        final List<String> codesToSearchFor = new ArrayList<String>(wordsToSearchForFilterInput.length);
        for (String nextWordNoAcc : wordsToSearchForFilterInput) {
            // Words of one or two characters get no code, so "of" in "cup of tea" is ignored;
            // duplicate codes are added only once.
            if (nextWordNoAcc.length() > 2) {
                final String code = phoneticAlgorithm.encode(nextWordNoAcc);
                if (!Util.isNullOrEmpty(code)) {
                    if (!codesToSearchFor.contains(code)) {
                        codesToSearchFor.add(code);
                    }
                }
            }
        }
        final List<PhoneticCode> phoneticCodes = getPhoneticCodes(
                phoneticAlgorithm.getDatabaseTableNameFoods(), codesToSearchFor, this.dbLocale,
                idRanges);
        // for each database entry found
        for (PhoneticCode nextPhoCode : phoneticCodes) {
            final long foodId = nextPhoCode.getId();
            final int wordIndex = nextPhoCode.getWordPosition();
            // The first code row for a food creates its counter with that word position; each
            // further row increments it and passes the new position to updateWordIndex.
            IdHitCounter hitCounter = objectIdMap.get(foodId);
            if (hitCounter == null) {
                hitCounter = new IdHitCounter(foodId, wordIndex);
                objectIdMap.put(foodId, hitCounter);
            } else {
                hitCounter.increment();
                hitCounter.updateWordIndex(wordIndex);
            }
        }

        // create list sorted by ID hits
        final Set<IdHitCounter> objectIdMapSorted = new TreeSet<IdHitCounter>(objectIdMap.values());
        // WHERE clause for the IDs to query
        final StringBuilder foodIdsWhereClauseBldr = new StringBuilder();

        // add foods for the first 100 IDs collected above (max. 100 hits)
        int foundFoodCounter = 0;
        for (IdHitCounter nextIDHit : objectIdMapSorted) {
            if (foundFoodCounter >= 100) {
                // maximum reached
                break;
            }
            final long nextFoodId = nextIDHit.getObjectId();
            // With a null cache every ID is looked up in the database.
            Food nextItemInMap = cache == null ? null : cache.get(nextFoodId);
            if (nextItemInMap == null) {
                // query database: item not found in cache
                if (foodIdsWhereClauseBldr.length() > 0) {
                    foodIdsWhereClauseBldr.append(" OR ");
                }
                foodIdsWhereClauseBldr.append('(').append(IFoodTableProperties.DB_COLUMNS[0]).append(" = ").append(nextFoodId).append(')');
            } else if (!ignoreDeleted || !nextItemInMap.isDeleted()) {
                // add item
                result.add(nextItemInMap);
            } else {
                // A deleted cached food is skipped without using one of the 100 slots; a food
                // loaded from the database below still uses its slot even if it is then dropped as
                // deleted.
                continue;
            }

            ++foundFoodCounter;
        }

        // Only foods loaded from the database contribute upload IDs, so cached foods never
        // suppress offline results.
        Set<Long> onlineUploadIds = new HashSet<>();
        if (foodIdsWhereClauseBldr.length() > 0) {
            Cursor cursor = null;
            final int foodSortIndex = this.foodConverter.getColumnSortIndex(dbLocale);
            try {
                // build query for raw query; return columns as defined in table properties
                final StringBuilder bldr = new StringBuilder(80).append("SELECT * FROM ")
                        .append("foodentry").append(" WHERE ( ").append(foodIdsWhereClauseBldr)
                        .append(" ) AND ( ");
                bldr.append(IdRangeRegistry.getInstance().buildIdRangeClause(IFoodTableProperties.DB_COLUMNS[0], idRanges));
                bldr.append(" ) ");
                bldr.append("ORDER BY ").append(IFoodTableProperties.DB_COLUMNS[foodSortIndex]).append(' ').append(this.foodConverter.getSortOrder());

                cursor = database.rawQuery(bldr.toString(), null);
                if (cursor.moveToFirst()) {
                    // found foods until end of database result
                    do {
                        final Food foodItem = (Food) foodConverter.convertCursorToEntry(cursor, this.dbLocale);
                        // Same keep rule as for cached foods: deleted foods are dropped only when
                        // ignoreDeleted is set.
                        if (foodItem != null && !(foodItem.isDeleted() && ignoreDeleted)) {
                            result.add(foodItem);
                            long uploadId = foodItem.getUploadId();
                            if (uploadId > 0) {
                                onlineUploadIds.add(uploadId);
                            }
                        }
                        // get next element and return if there are no more
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food.", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        if (encryptedOfflineDb != null) {
            // fuzzy search in offline database
            List<Food> offlineFoods = encryptedOfflineDb.getFoodsThatMatchFuzzy(searchWords, idRanges, cache);
            if (!offlineFoods.isEmpty()) {
                // give priority to online foods
                if (onlineUploadIds.isEmpty()) {
                    result.addAll(offlineFoods);
                } else {
                    // An offline food is dropped when its ID equals the upload ID of a food loaded
                    // above.
                    offlineFoods.stream().filter(it -> !onlineUploadIds.contains(it.getId())).forEach(result::add);
                }
            }
        }
        return result;
    }
}
