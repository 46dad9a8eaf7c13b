package velnovio;

/**
 * A purchasable license ("character"): its ids in the stores, its description and how long a
 * purchase of it is valid.
 */
public interface CharacterInfo {

    long getId();

    String getGoogleFeatureId();

    String getSamsungItemId();

    String getDescription();

    boolean isConsumable();

    int getValidityMonths();

    boolean isAutoRenewingSubscription();
}
