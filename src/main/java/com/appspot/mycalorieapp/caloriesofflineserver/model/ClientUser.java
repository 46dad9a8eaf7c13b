package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the ClientUser.
 * </p>
 *
 */
public final class ClientUser extends com.google.api.client.json.GenericJson {

  /**
   * Every String here passes through as received. Nothing checks the format of email or accountId.
   */
  @com.google.api.client.util.Key
  private String accountId;

  /**
   * @return value or {@code null} for none
   */
  public String getAccountId() {
    return accountId;
  }

  /**
   * @param accountId accountId or {@code null} for none
   */
  public ClientUser setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  /**
   * authMode and authModeId are separate keys, and nothing here keeps them consistent.
   */
  @com.google.api.client.util.Key
  private String authMode;

  /**
   * @return value or {@code null} for none
   */
  public String getAuthMode() {
    return authMode;
  }

  /**
   * @param authMode authMode or {@code null} for none
   */
  public ClientUser setAuthMode(String authMode) {
    this.authMode = authMode;
    return this;
  }

  @com.google.api.client.util.Key
  private Integer authModeId;

  /**
   * @return value or {@code null} for none
   */
  public Integer getAuthModeId() {
    return authModeId;
  }

  /**
   * @param authModeId authModeId or {@code null} for none
   */
  public ClientUser setAuthModeId(Integer authModeId) {
    this.authModeId = authModeId;
    return this;
  }

  @com.google.api.client.util.Key
  private String email;

  /**
   * @return value or {@code null} for none
   */
  public String getEmail() {
    return email;
  }

  /**
   * @param email email or {@code null} for none
   */
  public ClientUser setEmail(String email) {
    this.email = email;
    return this;
  }

  @com.google.api.client.util.Key
  private String name;

  /**
   * @return value or {@code null} for none
   */
  public String getName() {
    return name;
  }

  /**
   * @param name name or {@code null} for none
   */
  public ClientUser setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * password and token are serialized like any other key whenever this object is written to JSON.
   * A null value leaves the key out.
   */
  @com.google.api.client.util.Key
  private String password;

  /**
   * @return value or {@code null} for none
   */
  public String getPassword() {
    return password;
  }

  /**
   * @param password password or {@code null} for none
   */
  public ClientUser setPassword(String password) {
    this.password = password;
    return this;
  }

  @com.google.api.client.util.Key
  private String token;

  /**
   * @return value or {@code null} for none
   */
  public String getToken() {
    return token;
  }

  /**
   * @param token token or {@code null} for none
   */
  public ClientUser setToken(String token) {
    this.token = token;
    return this;
  }

  /**
   * Narrows the return type for chaining. Unknown names are kept as extra keys.
   */
  @Override
  public ClientUser set(String fieldName, Object value) {
    return (ClientUser) super.set(fieldName, value);
  }

  @Override
  public ClientUser clone() {
    return (ClientUser) super.clone();
  }

}
