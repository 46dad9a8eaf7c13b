package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the ClientPurineFood.
 * </p>
 *
 */
public final class ClientPurineFood extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private Double alcohol;

  /**
   * @return value or {@code null} for none
   */
  public Double getAlcohol() {
    return alcohol;
  }

  /**
   * @param alcohol alcohol or {@code null} for none
   */
  public ClientPurineFood setAlcohol(Double alcohol) {
    this.alcohol = alcohol;
    return this;
  }

  @com.google.api.client.util.Key
  private Integer amountTypeId;

  /**
   * @return value or {@code null} for none
   */
  public Integer getAmountTypeId() {
    return amountTypeId;
  }

  /**
   * @param amountTypeId amountTypeId or {@code null} for none
   */
  public ClientPurineFood setAmountTypeId(Integer amountTypeId) {
    this.amountTypeId = amountTypeId;
    return this;
  }

  @com.google.api.client.util.Key
  private String authorId;

  /**
   * @return value or {@code null} for none
   */
  public String getAuthorId() {
    return authorId;
  }

  /**
   * @param authorId authorId or {@code null} for none
   */
  public ClientPurineFood setAuthorId(String authorId) {
    this.authorId = authorId;
    return this;
  }

  @com.google.api.client.util.Key
  private String brand;

  /**
   * @return value or {@code null} for none
   */
  public String getBrand() {
    return brand;
  }

  /**
   * @param brand brand or {@code null} for none
   */
  public ClientPurineFood setBrand(String brand) {
    this.brand = brand;
    return this;
  }

  @com.google.api.client.util.Key
  private Double carbs;

  /**
   * @return value or {@code null} for none
   */
  public Double getCarbs() {
    return carbs;
  }

  /**
   * @param carbs carbs or {@code null} for none
   */
  public ClientPurineFood setCarbs(Double carbs) {
    this.carbs = carbs;
    return this;
  }

  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private Long categoryId;

  /**
   * @return value or {@code null} for none
   */
  public Long getCategoryId() {
    return categoryId;
  }

  /**
   * @param categoryId categoryId or {@code null} for none
   */
  public ClientPurineFood setCategoryId(Long categoryId) {
    this.categoryId = categoryId;
    return this;
  }

  /**
   * Uses the same string encoding as categoryId. The two are separate keys, and nothing here
   * checks one against the other.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private Long categoryId2;

  /**
   * @return value or {@code null} for none
   */
  public Long getCategoryId2() {
    return categoryId2;
  }

  /**
   * @param categoryId2 categoryId2 or {@code null} for none
   */
  public ClientPurineFood setCategoryId2(Long categoryId2) {
    this.categoryId2 = categoryId2;
    return this;
  }

  /**
   * DateTime reads and writes an RFC 3339 timestamp string that carries a time zone offset.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime changeDate;

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getChangeDate() {
    return changeDate;
  }

  /**
   * @param changeDate changeDate or {@code null} for none
   */
  public ClientPurineFood setChangeDate(com.google.api.client.util.DateTime changeDate) {
    this.changeDate = changeDate;
    return this;
  }

  /**
   * Nothing here checks that creationDate comes no later than changeDate.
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
  public ClientPurineFood setCreationDate(com.google.api.client.util.DateTime creationDate) {
    this.creationDate = creationDate;
    return this;
  }

  @com.google.api.client.util.Key
  private Double energy;

  /**
   * @return value or {@code null} for none
   */
  public Double getEnergy() {
    return energy;
  }

  /**
   * @param energy energy or {@code null} for none
   */
  public ClientPurineFood setEnergy(Double energy) {
    this.energy = energy;
    return this;
  }

  @com.google.api.client.util.Key
  private Double fat;

  /**
   * @return value or {@code null} for none
   */
  public Double getFat() {
    return fat;
  }

  /**
   * @param fat fat or {@code null} for none
   */
  public ClientPurineFood setFat(Double fat) {
    this.fat = fat;
    return this;
  }

  @com.google.api.client.util.Key
  private Double fiber;

  /**
   * @return value or {@code null} for none
   */
  public Double getFiber() {
    return fiber;
  }

  /**
   * @param fiber fiber or {@code null} for none
   */
  public ClientPurineFood setFiber(Double fiber) {
    this.fiber = fiber;
    return this;
  }

  @com.google.api.client.util.Key
  private Double folicAcid;

  /**
   * @return value or {@code null} for none
   */
  public Double getFolicAcid() {
    return folicAcid;
  }

  /**
   * @param folicAcid folicAcid or {@code null} for none
   */
  public ClientPurineFood setFolicAcid(Double folicAcid) {
    this.folicAcid = folicAcid;
    return this;
  }

  @com.google.api.client.util.Key
  private Double fructose;

  /**
   * @return value or {@code null} for none
   */
  public Double getFructose() {
    return fructose;
  }

  /**
   * @param fructose fructose or {@code null} for none
   */
  public ClientPurineFood setFructose(Double fructose) {
    this.fructose = fructose;
    return this;
  }

  /**
   * Sent as a JSON string, like categoryId, so large ids keep every digit.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private Long id;

  /**
   * @return value or {@code null} for none
   */
  public Long getId() {
    return id;
  }

  /**
   * @param id id or {@code null} for none
   */
  public ClientPurineFood setId(Long id) {
    this.id = id;
    return this;
  }

  @com.google.api.client.util.Key
  private Double mufa;

  /**
   * @return value or {@code null} for none
   */
  public Double getMufa() {
    return mufa;
  }

  /**
   * @param mufa mufa or {@code null} for none
   */
  public ClientPurineFood setMufa(Double mufa) {
    this.mufa = mufa;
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
  public ClientPurineFood setName(String name) {
    this.name = name;
    return this;
  }

  @com.google.api.client.util.Key
  private Double natrium;

  /**
   * @return value or {@code null} for none
   */
  public Double getNatrium() {
    return natrium;
  }

  /**
   * @param natrium natrium or {@code null} for none
   */
  public ClientPurineFood setNatrium(Double natrium) {
    this.natrium = natrium;
    return this;
  }

  @com.google.api.client.util.Key
  private Double protein;

  /**
   * @return value or {@code null} for none
   */
  public Double getProtein() {
    return protein;
  }

  /**
   * @param protein protein or {@code null} for none
   */
  public ClientPurineFood setProtein(Double protein) {
    this.protein = protein;
    return this;
  }

  @com.google.api.client.util.Key
  private Double pufa;

  /**
   * @return value or {@code null} for none
   */
  public Double getPufa() {
    return pufa;
  }

  /**
   * @param pufa pufa or {@code null} for none
   */
  public ClientPurineFood setPufa(Double pufa) {
    this.pufa = pufa;
    return this;
  }

  @com.google.api.client.util.Key
  private Double purine;

  /**
   * @return value or {@code null} for none
   */
  public Double getPurine() {
    return purine;
  }

  /**
   * @param purine purine or {@code null} for none
   */
  public ClientPurineFood setPurine(Double purine) {
    this.purine = purine;
    return this;
  }

  /**
   * An absent flag stays null, which is distinct from false.
   */
  @com.google.api.client.util.Key
  private Boolean reviewed;

  /**
   * @return value or {@code null} for none
   */
  public Boolean getReviewed() {
    return reviewed;
  }

  /**
   * @param reviewed reviewed or {@code null} for none
   */
  public ClientPurineFood setReviewed(Boolean reviewed) {
    this.reviewed = reviewed;
    return this;
  }

  /**
   * This holds an object that wraps the list, not the list itself, so the JSON nests twice:
   * {"servings":{"servings":[...]}}. Either level can be null, so check both before iterating.
   */
  @com.google.api.client.util.Key
  private ClientServingList servings;

  /**
   * @return value or {@code null} for none
   */
  public ClientServingList getServings() {
    return servings;
  }

  /**
   * @param servings servings or {@code null} for none
   */
  public ClientPurineFood setServings(ClientServingList servings) {
    this.servings = servings;
    return this;
  }

  @com.google.api.client.util.Key
  private Double sfa;

  /**
   * @return value or {@code null} for none
   */
  public Double getSfa() {
    return sfa;
  }

  /**
   * @param sfa sfa or {@code null} for none
   */
  public ClientPurineFood setSfa(Double sfa) {
    this.sfa = sfa;
    return this;
  }

  @com.google.api.client.util.Key
  private String source;

  /**
   * @return value or {@code null} for none
   */
  public String getSource() {
    return source;
  }

  /**
   * @param source source or {@code null} for none
   */
  public ClientPurineFood setSource(String source) {
    this.source = source;
    return this;
  }

  @com.google.api.client.util.Key
  private String sourceRef;

  /**
   * @return value or {@code null} for none
   */
  public String getSourceRef() {
    return sourceRef;
  }

  /**
   * @param sourceRef sourceRef or {@code null} for none
   */
  public ClientPurineFood setSourceRef(String sourceRef) {
    this.sourceRef = sourceRef;
    return this;
  }

  @com.google.api.client.util.Key
  private Double sugar;

  /**
   * @return value or {@code null} for none
   */
  public Double getSugar() {
    return sugar;
  }

  /**
   * @param sugar sugar or {@code null} for none
   */
  public ClientPurineFood setSugar(Double sugar) {
    this.sugar = sugar;
    return this;
  }

  @com.google.api.client.util.Key
  private Double vitaminC;

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminC() {
    return vitaminC;
  }

  /**
   * @param vitaminC vitaminC or {@code null} for none
   */
  public ClientPurineFood setVitaminC(Double vitaminC) {
    this.vitaminC = vitaminC;
    return this;
  }

  @com.google.api.client.util.Key
  private Double water;

  /**
   * @return value or {@code null} for none
   */
  public Double getWater() {
    return water;
  }

  /**
   * @param water water or {@code null} for none
   */
  public ClientPurineFood setWater(Double water) {
    this.water = water;
    return this;
  }

  @Override
  public ClientPurineFood set(String fieldName, Object value) {
    return (ClientPurineFood) super.set(fieldName, value);
  }

  /**
   * The cast holds because super.clone() returns an object of the same runtime class.
   */
  @Override
  public ClientPurineFood clone() {
    return (ClientPurineFood) super.clone();
  }

}
