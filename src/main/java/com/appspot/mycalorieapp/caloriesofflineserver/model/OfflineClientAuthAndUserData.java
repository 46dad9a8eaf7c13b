package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the OfflineClientAuthAndUserData.
 * </p>
 *
 */
public final class OfflineClientAuthAndUserData extends com.google.api.client.json.GenericJson {

  /**
   * authResult has no named values here. Null means the key was absent, not 0.
   */
  @com.google.api.client.util.Key
  private Integer authResult;

  /**
   * @return value or {@code null} for none
   */
  public Integer getAuthResult() {
    return authResult;
  }

  /**
   * @param authResult authResult or {@code null} for none
   */
  public OfflineClientAuthAndUserData setAuthResult(Integer authResult) {
    this.authResult = authResult;
    return this;
  }

  /**
   * This is a DateTime, whereas creationDate in the data transfer classes is a Long sent as a
   * string. The two cannot be assigned to each other without conversion.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime creationDate;

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getCreationDate() {
    return creationDate;
  }

  /**
   * @param creationDate creationDate or {@code null} for none
   */
  public OfflineClientAuthAndUserData setCreationDate(com.google.api.client.util.DateTime creationDate) {
    this.creationDate = creationDate;
    return this;
  }

  /**
   * The static block below runs once when the class loads, so the placeholder exists before any
   * instance is built or parsed. A null list means the key was absent.
   */
  @com.google.api.client.util.Key
  private java.util.List<ClientLicense> currentLicenses;

  static {
    // registers the null placeholder instance for ClientLicense
    com.google.api.client.util.Data.nullOf(ClientLicense.class);
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<ClientLicense> getCurrentLicenses() {
    return currentLicenses;
  }

  /**
   * @param currentLicenses currentLicenses or {@code null} for none
   */
  public OfflineClientAuthAndUserData setCurrentLicenses(java.util.List<ClientLicense> currentLicenses) {
    this.currentLicenses = currentLicenses;
    return this;
  }

  @Override
  public OfflineClientAuthAndUserData set(String fieldName, Object value) {
    return (OfflineClientAuthAndUserData) super.set(fieldName, value);
  }

  @Override
  public OfflineClientAuthAndUserData clone() {
    return (OfflineClientAuthAndUserData) super.clone();
  }

}
