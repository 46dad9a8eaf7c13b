/*
 * Ranks search results by adding integer bonuses. calcScore sums, for each search word, the better
 * of the name and brand match scores. If that total is positive and depWordsLeft is given, it adds
 * 50 per word found as an entire word in the name and 45 for natural products. Favorites,
 * user-defined IDs and category matches add separate, much larger amounts through the other two
 * public functions.
 */
package org.calnenia.ccnf.common.io.database

/**
 * Calculates the score of database entries depending on the condition text
 */
object ScoreCalculator {
    private val DELIMITER_CHARS = charArrayOf(' ', '/', '+', '-', '(', ')', '[', ']', '{', '}', '.', ',', ';', '&')

    private fun stringLength(str: String): Int {
        // Caps the length penalty at 100, so very long names lose no more than 100 points.
        return Math.min(100, str.length)
    }

    private fun isDelimiter(c: Char): Boolean {
        return DELIMITER_CHARS.indexOf(c) >= 0
    }

    private fun isStartOfWord(str: String, index: Int): Boolean {
        return index == 0 || isDelimiter(str[index - 1])
    }

    private fun isDelimiterFollowing(str: String, condition: String, startIndexOfCondition: Int): Boolean {
        // The match must end at the end of the string or be followed by a delimiter.
        return (startIndexOfCondition + condition.length == str.length
                || isDelimiter(str[startIndexOfCondition + condition.length]))
    }

    private fun calcRawBonus(str: String?, condition: String): Int {
        var score = 0
        if (str != null) {
            // indexOf with ignoreCase false is case-sensitive and finds only the first occurrence;
            // matches starting past index 199 score nothing.
            val startIndex = str.indexOf(condition, 0, false)
            if (startIndex >= 0 && startIndex <= 199) {
                if (isStartOfWord(str, startIndex) && isDelimiterFollowing(str, condition, startIndex)) {
                    score += 50
                }
            }
        }
        return score
    }

    private fun calcNaturalProductBonus(isNaturalProduct: Boolean): Int {
        return if (isNaturalProduct) 45 else 0
    }

    private fun calcEmptyBrandBonus(brandName: String?): Int {
        return if (brandName == null || brandName.length == 0) 10 else 0
    }

    private fun calcWordScore(str: String?, condition: String): Int {
        var score = 0

        if (str != null) {
            val startIndex = str.indexOf(condition, 0, false)
            if (startIndex >= 0 && startIndex <= 199) {
                // Example: "apple pie" with "apple" starts at 0 and is followed by a space, giving
                // 650-0-9=641; "pineapple" with "apple" starts at 4 inside a word, giving
                // 300-4-9=287.
                if (isStartOfWord(str, startIndex)) {
                    if (isDelimiterFollowing(str, condition, startIndex)) {
                        score += 650 - startIndex // entire word
                        score -= stringLength(str)
                    } else {
                        score += 320 - startIndex // start of word
                        score -= stringLength(str)
                    }
                } else {
                    score += 300 - startIndex // word contained somewhere
                    score -= stringLength(str)
                }
            }
        }

        return score
    }

    private fun calcWordScore2(name: String?, brandName: String?, condition: String): Int {
        val score4Name = calcWordScore(name, condition)
        val score4Brand = calcWordScore(brandName, condition)
        // The brand wins ties, and the empty-brand bonus of 10 only goes to name matches; with a
        // null brand, any name match beats the brand's 0.
        if (score4Name > score4Brand) {
            return score4Name + calcEmptyBrandBonus(brandName)
        }
        return score4Brand
    }

    /**
     * @param depWordsLeft Words that earn an extra bonus when matched as entire words in the name
     */
    fun calcScore(name: String, brandName: String?, isNaturalProduct: Boolean,
                  wordsLeft: Array<String>, depWordsLeft: List<String>?): Int {
        var score = 0
        for (condition in wordsLeft) {
            score += calcWordScore2(name, brandName, condition)
        }
        // Every match scores at least 1 (300-199-100), so a positive total means at least one word
        // matched in the name or brand.
        if (score > 0) {
            if (depWordsLeft != null) {
                // extra points for exactly matching entries
                for (condition in depWordsLeft) {
                    score += calcRawBonus(name, condition)
                }
            }
        }
        if (score > 0 && depWordsLeft != null) {
            // Extra points for natural products
            score += calcNaturalProductBonus(isNaturalProduct)
        }
        return score
    }

    fun calcFavoriteAndUserDefinedScore(id: Long, cachedFavorites: Set<Long>): Int {
        var score = 0
        if (cachedFavorites.contains(id)) {
            score += 150 // favorite
        }
        // IDs 100001 to 300000 inclusive count as user-defined and earn 100, on top of 150 for a
        // favorite.
        if (id in 100001..300000) {
            score += 100 // user-defined
        }
        return score
    }

    fun calcCategoryScore(lastUsedCategoryId: Long, prevLastUsedCategoryId: Long,
                          prevPrevLastUsedCategoryId: Long, favoriteCategoryId: Long, isUserDefined: Boolean,
                          categoryFilterIds: Set<Long>): Int {
        var score = 0

        // && binds tighter than ||, so the top tier applies to a user-defined entry when the
        // filter holds -1, or when the last used category is in the filter. Only the first
        // matching tier counts, giving 100000, 90000, 80000, 70000 or 0, and a non-positive
        // category ID never matches.
        if (isUserDefined && categoryFilterIds.contains(-1L)
                || lastUsedCategoryId > 0L && categoryFilterIds.contains(lastUsedCategoryId)) {
            score += 100000
        } else if (prevLastUsedCategoryId > 0L && categoryFilterIds.contains(prevLastUsedCategoryId)) {
            score += 90000
        } else if (prevPrevLastUsedCategoryId > 0L && categoryFilterIds.contains(prevPrevLastUsedCategoryId)) {
            score += 80000
        } else if (favoriteCategoryId > 0L && categoryFilterIds.contains(favoriteCategoryId)) {
            score += 70000
        }
        return score
    }
}
