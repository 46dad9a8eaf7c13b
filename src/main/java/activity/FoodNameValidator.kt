package activity

import android.content.Context
import java.util.Locale
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition

/**
 * Validation logic for food names and brands.
 */
object FoodNameValidator {

    /**
     * Entries must stay lowercase because they are matched as substrings against lowercased input;
     * for example, "Chefkoch Rezept" is rejected.
     */
    private val SUSPICIOUS_RECIPE_KEYWORDS = setOf(
        "eat smarter", "chefkoch", "thermomix",
        "wölkchenbäckerei",
        "wölkchen bäckerei",
        "gymondo", "lumara", "women's health", "womens health",
        "kochbar", "fooby",
        "eigenkreation", "eigene kreation", "eigenherstellung", "eigene herstellung",
        "selbstgemacht", "selfmade", "daham",
        "backen macht glücklich",
    )

    // Brand keywords that are rejected in the WORLD edition.
    private val RESERVED_BRAND_NAMES = setOf(
        "demeter", "bioland", "naturland", "biokreis", "biopark", "ecovin",
    )

    /**
     * Validates food name. WORLD edition requires 3+ chars and blocks suspicious recipe keywords.
     * Other editions only require non-null, non-blank.
     */
    fun validateName(context: Context, edition: CcnfEdition, name: String?) {
        if (name == null) throw IllegalArgumentException(context.getString(R.string.edit_error_name))
        // Trimming drops every char up to U+0020, control chars included, but not other Unicode
        // spaces.
        if (name.trim { it <= ' ' }.isEmpty()) throw IllegalArgumentException(context.getString(R.string.edit_error_name))
        // The length is counted after trimming, so " ab " fails in WORLD while other editions
        // accept it.
        if (name.trim { it <= ' ' }.length < 3 && CcnfEdition.WORLD == edition) {
            throw IllegalArgumentException(context.getString(R.string.add_list_error_short_name))
        }
        if (CcnfEdition.WORLD == edition) {
            val lower = name.trim { it <= ' ' }.lowercase(Locale.ROOT)
            if (SUSPICIOUS_RECIPE_KEYWORDS.any { lower.contains(it) }) {
                throw IllegalArgumentException(
                    context.getString(R.string.add_new_food_error_suspicious_keyword_recipe)
                )
            }
        }
    }

    /**
     * Validates brand name. WORLD edition requires a non-blank brand and blocks suspicious
     * recipe keywords and reserved brand names. Other editions only require non-null.
     */
    fun validateBrand(context: Context, edition: CcnfEdition, brandName: String?) {
        if (brandName == null) throw IllegalArgumentException(context.getString(R.string.edit_error_brand))
        val brand = brandName.trim { it <= ' ' }
        // Outside WORLD a blank brand passes, but null is rejected in every edition.
        if (brand.isEmpty() && CcnfEdition.WORLD == edition) {
            throw IllegalArgumentException(context.getString(R.string.edit_error_brand))
        }
        if (CcnfEdition.WORLD == edition) {
            val lower = brand.lowercase(Locale.ROOT)
            // This runs before the reserved-name check, so a brand matching both lists gets the
            // recipe message.
            if (SUSPICIOUS_RECIPE_KEYWORDS.any { lower.contains(it) }) {
                throw IllegalArgumentException(
                    context.getString(R.string.add_new_food_error_suspicious_keyword_recipe)
                )
            }
            // This is a substring match, so "Demeter Hof" is rejected too.
            val reserved = RESERVED_BRAND_NAMES.firstOrNull { lower.contains(it) }
            if (reserved != null) {
                // The message is formatted with the untrimmed input, not with the matched reserved
                // name.
                throw IllegalArgumentException(
                    context.getString(R.string.add_new_food_error_suspicious_keyword_blackend, brandName)
                )
            }
        }
    }
}
