package org.calnenia.android.common.billing;

import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import org.calnenia.android.common.billing.characters.ICharacterManager;

import velnovio.GoogleFeatureProduct;

/**
 * Describes unique feature details.
 */
public final class FeatureDetails {

    private final String featureId;
    private final String price;

    private FeatureDetails(String featureId, String price) {
        this.featureId = featureId;
        this.price = price;
    }

    /**
     * Price comes straight from the Google product and may be null; getPrice covers that.
     */
    static FeatureDetails createFromGoogle(GoogleFeatureProduct googleFeatureProduct) {
        String featureId = googleFeatureProduct.getDetails().getFeatureId();
        String price = googleFeatureProduct.getPrice();
        return new FeatureDetails(featureId, price);
    }

    static FeatureDetails createFromSamsung(ProductVo itemVo, ICharacterManager characterManager) {
        // The Samsung item Id is mapped to the Google feature Id, so both stores share one Id
        // space.
        String featureId = characterManager.getGoogleFeatureIdForSamsungItemId(itemVo.getItemId());
        String price = itemVo.getItemPriceString();
        return new FeatureDetails(featureId, price);
    }

    /**
     * Returns the feature Id.
     *
     * @return the feature Id
     */
    public String getFeatureId() {
        return featureId;
    }

    /**
     * Returns the price string, or an empty string if it is unknown.
     *
     * @return price string
     */
    public String getPrice() {
        // Never returns null; a missing price becomes an empty string.
        return price == null ? "" : price;
    }
}
