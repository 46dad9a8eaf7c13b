package com.appspot.mycalorieapp.caloriesofflineserver.model;

/**
 * Model definition for ClientLicense.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the CaloriesOffline Server API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class ClientLicense extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean cancelled;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime creationDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime endDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long productId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String purchaseDetail;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String purchaseLocation;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String purchaseToken;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer purchaseTypeId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime startDate;

  @Override
  public ClientLicense set(String fieldName, Object value) {
    // Typed override so chaining stays on ClientLicense. Unknown names become extra JSON entries.
    return (ClientLicense) super.set(fieldName, value);
  }

  @Override
  public ClientLicense clone() {
    // Narrows the GenericJson clone to ClientLicense.
    return (ClientLicense) super.clone();
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getCancelled() {
    // Boolean with three states. Null means the flag was not sent, which is not the same as false.
    return cancelled;
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getCreationDate() {
    return creationDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getEndDate() {
    // endDate may be null. Any code comparing license dates must check it first; DateTime values
    // travel as RFC 3339 strings.
    return endDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getId() {
    // id is sent as a JSON string (@JsonString), so values above 2^53 keep every digit.
    return id;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getProductId() {
    // productId is string-encoded like id and may be null.
    return productId;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPurchaseDetail() {
    return purchaseDetail;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPurchaseLocation() {
    return purchaseLocation;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPurchaseToken() {
    return purchaseToken;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getPurchaseTypeId() {
    // Integer, so a missing purchaseTypeId is null. Unboxing it to int throws
    // NullPointerException.
    return purchaseTypeId;
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getStartDate() {
    return startDate;
  }

  /**
   * @param cancelled cancelled or {@code null} for none
   */
  public ClientLicense setCancelled(Boolean cancelled) {
    // Stores null as given, so a cleared flag reads back as null, not false.
    this.cancelled = cancelled;
    return this;
  }

  /**
   * @param creationDate creationDate or {@code null} for none
   */
  public ClientLicense setCreationDate(com.google.api.client.util.DateTime creationDate) {
    this.creationDate = creationDate;
    return this;
  }

  /**
   * @param endDate endDate or {@code null} for none
   */
  public ClientLicense setEndDate(com.google.api.client.util.DateTime endDate) {
    this.endDate = endDate;
    return this;
  }

  /**
   * @param id id or {@code null} for none
   */
  public ClientLicense setId(Long id) {
    this.id = id;
    return this;
  }

  /**
   * @param productId productId or {@code null} for none
   */
  public ClientLicense setProductId(Long productId) {
    this.productId = productId;
    return this;
  }

  /**
   * @param purchaseDetail purchaseDetail or {@code null} for none
   */
  public ClientLicense setPurchaseDetail(String purchaseDetail) {
    this.purchaseDetail = purchaseDetail;
    return this;
  }

  /**
   * @param purchaseLocation purchaseLocation or {@code null} for none
   */
  public ClientLicense setPurchaseLocation(String purchaseLocation) {
    this.purchaseLocation = purchaseLocation;
    return this;
  }

  /**
   * @param purchaseToken purchaseToken or {@code null} for none
   */
  public ClientLicense setPurchaseToken(String purchaseToken) {
    this.purchaseToken = purchaseToken;
    return this;
  }

  /**
   * @param purchaseTypeId purchaseTypeId or {@code null} for none
   */
  public ClientLicense setPurchaseTypeId(Integer purchaseTypeId) {
    this.purchaseTypeId = purchaseTypeId;
    return this;
  }

  /**
   * @param startDate startDate or {@code null} for none
   */
  public ClientLicense setStartDate(com.google.api.client.util.DateTime startDate) {
    // No check links startDate to endDate. The setters accept any pair, including an end before
    // the start.
    this.startDate = startDate;
    return this;
  }

}
