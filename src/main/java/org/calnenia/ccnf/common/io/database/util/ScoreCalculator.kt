/*
 * Computes integer relevance scores for ranking food search results. calcScore sums, for each
 * search word, the better of its match in the name or the brand, and adds bonuses for raw-form
 * words and natural products. Separate category and favorite scores work on ids and sets alone.
 * Matches count only when they start within the first 200 characters.
 */
package org.calnenia.ccnf.common.io.database.util

object ScoreCalculator
{
    // A null or empty brand earns 10 points, added only when the name match beats the brand match.
    private fun calcEmptyBrandBonus(brand: String?): Int = if ((brand == null || brand.isEmpty())) 10 else 0

    private fun calcNaturalProductBonus(isNaturalProduct: Boolean): Int = if (isNaturalProduct) 45 else 0

    // Returns 50 only when the word appears as a whole word, checking just its first occurrence.
    private fun calcRawBonus(name: String?, word4Raw: String): Int
    {
        if (name != null)
        {
            val pos = name.indexOf(word4Raw)
            if (pos >= 0 && pos < 200)
            {
                if (isStartOfWord(name, pos) && isDelimiterFollowing(name, word4Raw, pos))
                {
                    return 50
                }
            }
        }
        return 0
    }

    // Only the first occurrence is scored. Whole word scores 450, word start 320, any other
    // position 300, each minus the position and half the length capped at 100. Example: "apple
    // juice" with "apple" gives 450 - 0 - 11/2 = 445.
    private fun calcWordScore(name: String?, word: String): Int
    {
        if (name != null)
        {
            val pos = name.indexOf(word)
            if (pos >= 0 && pos < 200)
            {
                return if (isStartOfWord(name, pos))
                {
                    if (isDelimiterFollowing(name, word, pos)) 450 - pos - stringLength(name) / 2
                    else 320 - pos - stringLength(name) / 2
                }
                else
                {
                    300 - pos - stringLength(name) / 2
                }
            }
        }
        return 0
    }

    // The brand score wins ties. For "apple juice", no brand and "apple", 445 beats 0, so 445 + 10
    // = 455.
    private fun calcWordScore2(name: String, brand: String?, word: String): Int
    {
        val nameScore = calcWordScore(name, word)
        val brandScore = calcWordScore(brand, word)
        return if (nameScore > brandScore)
            nameScore + calcEmptyBrandBonus(brand)
        else
            brandScore
    }

    private fun isDelimiter(curChar: Char): Boolean = " /+-()[]{}.,;&".indexOf(curChar) >= 0

    // A word ending at the string end counts as followed by a delimiter, which also avoids
    // indexing past the end.
    private fun isDelimiterFollowing(name: String, word: String, pos: Int): Boolean = (word.length + pos == name.length || isDelimiter(name[pos + word.length]))

    private fun isStartOfWord(name: String, pos: Int): Boolean = (pos == 0 || isDelimiter(name[pos - 1]))

    private fun stringLength(name: String): Int = Math.min(name.length, 100)

    // Branches are checked in order and the first match wins, so a primary category hit scores
    // 100000 even if later ids also match. Ids of zero or below never match.
    fun calcCategoryScore(
        categoryId: Long,
        categoryId2: Long,
        categoryId3: Long,
        categoryId4: Long,
        isUserDefined: Boolean,
        categories: Set<Long>
    ): Int
    {
        return when
        {
            isUserDefined && categories.contains(-1L) -> 100000
            isUserDefined && categories.contains(-4L) -> 100000
            categoryId > 0 && categories.contains(categoryId) -> 100000
            categoryId2 > 0 && categories.contains(categoryId2) -> 90000
            categoryId3 > 0 && categories.contains(categoryId3) -> 80000
            categoryId4 > 0 && categories.contains(categoryId4) -> 70000
            else -> 0
        }
    }

    fun calcFavoriteAndUserDefinedScore(id: Long, favoritesCache: Set<Long>): Int
    {
        var score = 0
        if (favoritesCache.contains(id))
        {
            // Favorite foods and recipes get a high score
            score += 150
        }
        // The id range 100001 to 300000 is treated as user-defined, so a favorite user-defined
        // food gets 250.
        if (id > 100000L && id < 300001L)
        {
            // User-defined foods get a high score
            score += 100
        }
        return score
    }

    fun calcScore(name: String, brand: String?, isNaturalProduct: Boolean, words: Array<String>, words4Raw: List<String>?): Int
    {
        var score = 0
        for (word in words)
        {
            score += calcWordScore2(name, brand, word)
        }
        // Raw bonuses and the natural product bonus apply only when some word matched and
        // words4Raw is non-null; the natural bonus is added once, not per word.
        if (score > 0 && words4Raw != null)
        {
            for (word in words4Raw)
            {
                score += calcRawBonus(name, word)
            }
        }
        if (score > 0 && words4Raw != null)
        {
            score += calcNaturalProductBonus(isNaturalProduct)
        }
        return score
    }
}
