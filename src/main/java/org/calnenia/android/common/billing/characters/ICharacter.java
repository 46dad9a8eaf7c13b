package org.calnenia.android.common.billing.characters;

/**
 * Interface für ein Character.
 */
public interface ICharacter {

    /**
     * Liefere ID des Characters.
     *
     * @return ID
     */
    long getId();

    /**
     * Liefere den Google Play Store Feature-Id-String für das Character.
     *
     * @return Google Play Store Feature-Id (or <code>null</code>, falls
     * Google-Variante nicht vorhanden)
     */
    String getGoogleFeatureId();

    /**
     * Liefere den Samsung Galaxy Apps Store Feature-Id-String für das
     * Character.
     *
     * @return Samsung Galaxy Apps Store Feature-Id (or <code>null</code>, falls
     * Samsung-Variante nicht vorhanden)
     */
    String getSamsungItemId();

    /**
     * Liefere kurze Beschreibung des Characters (auf Englisch.)
     *
     * @return Englischsprchige Beschreibung
     */
    String getDescription();

    /**
     * Frage ab, ob das Charecter verbraucht wird.
     *
     * @return {@code true}, falls das Character verbraucht wird,
     * {@code false}, falls das Character entmsperrt wird.
     */
    boolean isConsumable();

    /**
     * Liefere die Anzahl der Monate, die das Character gültig ist.
     *
     * @return Anzahl Monate, für die das Charater gültig ist, oder {@code 0} ,
     * falls es unbegrenzt ist.
     */
    int getValidityMonths();

}
