package licensing

import org.calnenia.android.common.billing.PurchaseTypes
import velnovio.CharacterInfo

/**
 * What the purchase checks need to know about the products of a store repository.
 */
interface BillingRepository {

    /**
     * Ids of the products that are acknowledged instead of consumed.
     */
    fun getNonConsumableIds(): Set<String>

    /**
     * Ids of the products whose purchases are consumed: every other in-app product.
     */
    fun getKnownProductIds(): Set<String>

    /**
     * The character sold under the first of [products] that belongs to one, or null.
     */
    fun findCharacterByProductId(products: List<String>): CharacterInfo?

    /**
     * Whether a character may be bought again although a license for it exists.
     */
    fun isRestorable(character: CharacterInfo): Boolean

    fun getPurchaseType(character: CharacterInfo): PurchaseTypes

    fun findCharacter(products: List<String>): CharacterInfo? = findCharacterByProductId(products)

    fun findCharacterInfo(productIds: List<String>): CharacterInfo? = findCharacterByProductId(productIds)

    /**
     * Whether a further purchase of a lifetime character is accepted beside an existing one.
     */
    fun isCharacterEligible(character: CharacterInfo): Boolean = isRestorable(character)
}
