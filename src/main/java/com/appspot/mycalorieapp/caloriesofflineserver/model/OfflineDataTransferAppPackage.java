package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the OfflineDataTransferAppPackage.
 * </p>
 *
 */
public final class OfflineDataTransferAppPackage extends com.google.api.client.json.GenericJson {

  /**
   * This is the only declared key, so with appPackage null and no extra keys set through set(),
   * the body serializes as {}.
   */
  @com.google.api.client.util.Key
  private String appPackage;

  /**
   * @return value or {@code null} for none
   */
  public String getAppPackage() {
    return appPackage;
  }

  /**
   * @param appPackage appPackage or {@code null} for none
   */
  public OfflineDataTransferAppPackage setAppPackage(String appPackage) {
    this.appPackage = appPackage;
    return this;
  }

  @Override
  public OfflineDataTransferAppPackage set(String fieldName, Object value) {
    return (OfflineDataTransferAppPackage) super.set(fieldName, value);
  }

  @Override
  public OfflineDataTransferAppPackage clone() {
    return (OfflineDataTransferAppPackage) super.clone();
  }

}
