package velnovio

import com.android.billingclient.api.ProductDetails

/**
 * A product the Google store offers, with the ids and the price the shop shows.
 */
class GoogleFeatureProduct(val productDetails: ProductDetails) {

    val details: Details = Details(productDetails.productId)

    /**
     * The formatted price of a one-time product, or of the first pricing phase of the first offer
     * of a subscription; null if the store gave none.
     */
    val price: String?
        get() = productDetails.oneTimePurchaseOfferDetails?.formattedPrice
            ?: productDetails.subscriptionOfferDetails?.firstOrNull()
                ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice

    /**
     * The product's store id, which is also the app's Google feature id.
     */
    class Details(val productId: String) {
        val featureId: String
            get() = productId
    }

    override fun toString(): String = "GoogleFeatureProduct(${details.productId}, $price)"
}
