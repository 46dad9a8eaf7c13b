package com.appspot.mycalorieapp.caloriesofflineserver.model;

/**
 * Model definition for ClientFood.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the CaloriesOffline Server API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class ClientFood extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double alcohol;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer amountTypeId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String authorId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String brand;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double calcium;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double carbs;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long categoryId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long categoryId2;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime changeDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double chlorine;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double cholesterol;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime creationDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double energy;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double fat;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double fiber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double folicAcid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double fructose;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean glutenFree;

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
  private Double iodine;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double iron;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean lactoseFree;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double magnesium;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double mufa;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double natrium;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean naturalProduct;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double oxalicAcid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double phosphor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double potassium;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double protein;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double pufa;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean reviewed;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private ClientServingList servings;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double sfa;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String source;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String sourceRef;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double starch;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double sugar;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double transFat;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean vegan;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean vegetarian;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminA;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminB1;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminB12;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminB2;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminB3;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminB5;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminB6;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminC;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminD;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminE;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double vitaminK;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double water;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double zinc;

  @Override
  public ClientFood set(String fieldName, Object value) {
    return (ClientFood) super.set(fieldName, value);
  }

  @Override
  public ClientFood clone() {
    // Narrows the GenericJson clone to ClientFood so callers need no cast.
    return (ClientFood) super.clone();
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getAlcohol() {
    // Nutrient getters return boxed Doubles. Null means the value was absent and is not the same
    // as 0.0. Unboxing a null, as in double a = getAlcohol(), throws NullPointerException.
    return alcohol;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getAmountTypeId() {
    // Integer, not int, so a missing amountTypeId comes back as null. Check it before comparing
    // with == against an int.
    return amountTypeId;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAuthorId() {
    return authorId;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getBrand() {
    return brand;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getCalcium() {
    return calcium;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getCarbs() {
    return carbs;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getCategoryId() {
    // categoryId travels as a JSON string (@JsonString), so the full long range survives parsers
    // that read numbers as doubles. For example, 9007199254740993 read as a double becomes
    // 9007199254740992.
    return categoryId;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getCategoryId2() {
    // categoryId2 is string-encoded like categoryId. Both are independent and either may be null.
    return categoryId2;
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getChangeDate() {
    // DateTime is written to and read from JSON as an RFC 3339 string. A missing changeDate stays
    // null.
    return changeDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getChlorine() {
    return chlorine;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getCholesterol() {
    return cholesterol;
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getCreationDate() {
    // creationDate is stored independently of changeDate. Nothing here requires one to precede the
    // other.
    return creationDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getEnergy() {
    return energy;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getFat() {
    return fat;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getFiber() {
    return fiber;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getFolicAcid() {
    return folicAcid;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getFructose() {
    return fructose;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getGlutenFree() {
    // The dietary flags are Boolean, so there are three states: true, false and null for unknown.
    // Test with Boolean.TRUE.equals(...) to avoid unboxing a null.
    return glutenFree;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getId() {
    // id is sent as a JSON string. A food built on the client may have null here, so check it
    // before unboxing to long.
    return id;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getIodine() {
    return iodine;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getIron() {
    return iron;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getLactoseFree() {
    return lactoseFree;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getMagnesium() {
    return magnesium;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getMufa() {
    return mufa;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getName() {
    return name;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getNatrium() {
    return natrium;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getNaturalProduct() {
    return naturalProduct;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getOxalicAcid() {
    return oxalicAcid;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPhosphor() {
    return phosphor;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPotassium() {
    return potassium;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getProtein() {
    return protein;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPufa() {
    return pufa;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getReviewed() {
    return reviewed;
  }

  /**
   * @return value or {@code null} for none
   */
  public ClientServingList getServings() {
    // Returns the held ClientServingList itself, not a copy, so changes to it change this food.
    return servings;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getSfa() {
    return sfa;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSource() {
    return source;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSourceRef() {
    return sourceRef;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getStarch() {
    return starch;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getSugar() {
    return sugar;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getTransFat() {
    return transFat;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getVegan() {
    return vegan;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getVegetarian() {
    return vegetarian;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminA() {
    return vitaminA;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminB1() {
    return vitaminB1;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminB12() {
    return vitaminB12;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminB2() {
    return vitaminB2;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminB3() {
    return vitaminB3;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminB5() {
    return vitaminB5;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminB6() {
    return vitaminB6;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminC() {
    return vitaminC;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminD() {
    return vitaminD;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminE() {
    return vitaminE;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getVitaminK() {
    return vitaminK;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getWater() {
    return water;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getZinc() {
    return zinc;
  }

  /**
   * @param alcohol alcohol or {@code null} for none
   */
  public ClientFood setAlcohol(Double alcohol) {
    // Setters store any value, including negatives, NaN or null, without range checks, and return
    // this for chaining.
    this.alcohol = alcohol;
    return this;
  }

  /**
   * @param amountTypeId amountTypeId or {@code null} for none
   */
  public ClientFood setAmountTypeId(Integer amountTypeId) {
    this.amountTypeId = amountTypeId;
    return this;
  }

  /**
   * @param authorId authorId or {@code null} for none
   */
  public ClientFood setAuthorId(String authorId) {
    this.authorId = authorId;
    return this;
  }

  /**
   * @param brand brand or {@code null} for none
   */
  public ClientFood setBrand(String brand) {
    this.brand = brand;
    return this;
  }

  /**
   * @param calcium calcium or {@code null} for none
   */
  public ClientFood setCalcium(Double calcium) {
    this.calcium = calcium;
    return this;
  }

  /**
   * @param carbs carbs or {@code null} for none
   */
  public ClientFood setCarbs(Double carbs) {
    this.carbs = carbs;
    return this;
  }

  /**
   * @param categoryId categoryId or {@code null} for none
   */
  public ClientFood setCategoryId(Long categoryId) {
    // No check ties categoryId to categoryId2. Any pair, including equal values or nulls, is
    // stored as given.
    this.categoryId = categoryId;
    return this;
  }

  /**
   * @param categoryId2 categoryId2 or {@code null} for none
   */
  public ClientFood setCategoryId2(Long categoryId2) {
    this.categoryId2 = categoryId2;
    return this;
  }

  /**
   * @param changeDate changeDate or {@code null} for none
   */
  public ClientFood setChangeDate(com.google.api.client.util.DateTime changeDate) {
    // Stored as given. Nothing here checks it against creationDate.
    this.changeDate = changeDate;
    return this;
  }

  /**
   * @param chlorine chlorine or {@code null} for none
   */
  public ClientFood setChlorine(Double chlorine) {
    this.chlorine = chlorine;
    return this;
  }

  /**
   * @param cholesterol cholesterol or {@code null} for none
   */
  public ClientFood setCholesterol(Double cholesterol) {
    this.cholesterol = cholesterol;
    return this;
  }

  /**
   * @param creationDate creationDate or {@code null} for none
   */
  public ClientFood setCreationDate(com.google.api.client.util.DateTime creationDate) {
    this.creationDate = creationDate;
    return this;
  }

  /**
   * @param energy energy or {@code null} for none
   */
  public ClientFood setEnergy(Double energy) {
    this.energy = energy;
    return this;
  }

  /**
   * @param fat fat or {@code null} for none
   */
  public ClientFood setFat(Double fat) {
    this.fat = fat;
    return this;
  }

  /**
   * @param fiber fiber or {@code null} for none
   */
  public ClientFood setFiber(Double fiber) {
    this.fiber = fiber;
    return this;
  }

  /**
   * @param folicAcid folicAcid or {@code null} for none
   */
  public ClientFood setFolicAcid(Double folicAcid) {
    this.folicAcid = folicAcid;
    return this;
  }

  /**
   * @param fructose fructose or {@code null} for none
   */
  public ClientFood setFructose(Double fructose) {
    this.fructose = fructose;
    return this;
  }

  /**
   * @param glutenFree glutenFree or {@code null} for none
   */
  public ClientFood setGlutenFree(Boolean glutenFree) {
    // Passing null here clears the flag to unknown rather than false.
    this.glutenFree = glutenFree;
    return this;
  }

  /**
   * @param id id or {@code null} for none
   */
  public ClientFood setId(Long id) {
    // Stores the id unchanged. The string encoding happens only during JSON serialization, not
    // here.
    this.id = id;
    return this;
  }

  /**
   * @param iodine iodine or {@code null} for none
   */
  public ClientFood setIodine(Double iodine) {
    this.iodine = iodine;
    return this;
  }

  /**
   * @param iron iron or {@code null} for none
   */
  public ClientFood setIron(Double iron) {
    this.iron = iron;
    return this;
  }

  /**
   * @param lactoseFree lactoseFree or {@code null} for none
   */
  public ClientFood setLactoseFree(Boolean lactoseFree) {
    this.lactoseFree = lactoseFree;
    return this;
  }

  /**
   * @param magnesium magnesium or {@code null} for none
   */
  public ClientFood setMagnesium(Double magnesium) {
    this.magnesium = magnesium;
    return this;
  }

  /**
   * @param mufa mufa or {@code null} for none
   */
  public ClientFood setMufa(Double mufa) {
    this.mufa = mufa;
    return this;
  }

  /**
   * @param name name or {@code null} for none
   */
  public ClientFood setName(String name) {
    // name is not checked. Null and empty strings are both stored as given.
    this.name = name;
    return this;
  }

  /**
   * @param natrium natrium or {@code null} for none
   */
  public ClientFood setNatrium(Double natrium) {
    this.natrium = natrium;
    return this;
  }

  /**
   * @param naturalProduct naturalProduct or {@code null} for none
   */
  public ClientFood setNaturalProduct(Boolean naturalProduct) {
    this.naturalProduct = naturalProduct;
    return this;
  }

  /**
   * @param oxalicAcid oxalicAcid or {@code null} for none
   */
  public ClientFood setOxalicAcid(Double oxalicAcid) {
    this.oxalicAcid = oxalicAcid;
    return this;
  }

  /**
   * @param phosphor phosphor or {@code null} for none
   */
  public ClientFood setPhosphor(Double phosphor) {
    this.phosphor = phosphor;
    return this;
  }

  /**
   * @param potassium potassium or {@code null} for none
   */
  public ClientFood setPotassium(Double potassium) {
    this.potassium = potassium;
    return this;
  }

  /**
   * @param protein protein or {@code null} for none
   */
  public ClientFood setProtein(Double protein) {
    this.protein = protein;
    return this;
  }

  /**
   * @param pufa pufa or {@code null} for none
   */
  public ClientFood setPufa(Double pufa) {
    this.pufa = pufa;
    return this;
  }

  /**
   * @param reviewed reviewed or {@code null} for none
   */
  public ClientFood setReviewed(Boolean reviewed) {
    this.reviewed = reviewed;
    return this;
  }

  /**
   * @param servings servings or {@code null} for none
   */
  public ClientFood setServings(ClientServingList servings) {
    // Keeps the reference passed in. Later changes to that list show up in this food.
    this.servings = servings;
    return this;
  }

  /**
   * @param sfa sfa or {@code null} for none
   */
  public ClientFood setSfa(Double sfa) {
    this.sfa = sfa;
    return this;
  }

  /**
   * @param source source or {@code null} for none
   */
  public ClientFood setSource(String source) {
    this.source = source;
    return this;
  }

  /**
   * @param sourceRef sourceRef or {@code null} for none
   */
  public ClientFood setSourceRef(String sourceRef) {
    this.sourceRef = sourceRef;
    return this;
  }

  /**
   * @param starch starch or {@code null} for none
   */
  public ClientFood setStarch(Double starch) {
    this.starch = starch;
    return this;
  }

  /**
   * @param sugar sugar or {@code null} for none
   */
  public ClientFood setSugar(Double sugar) {
    this.sugar = sugar;
    return this;
  }

  /**
   * @param transFat transFat or {@code null} for none
   */
  public ClientFood setTransFat(Double transFat) {
    this.transFat = transFat;
    return this;
  }

  /**
   * @param vegan vegan or {@code null} for none
   */
  public ClientFood setVegan(Boolean vegan) {
    this.vegan = vegan;
    return this;
  }

  /**
   * @param vegetarian vegetarian or {@code null} for none
   */
  public ClientFood setVegetarian(Boolean vegetarian) {
    this.vegetarian = vegetarian;
    return this;
  }

  /**
   * @param vitaminA vitaminA or {@code null} for none
   */
  public ClientFood setVitaminA(Double vitaminA) {
    this.vitaminA = vitaminA;
    return this;
  }

  /**
   * @param vitaminB1 vitaminB1 or {@code null} for none
   */
  public ClientFood setVitaminB1(Double vitaminB1) {
    this.vitaminB1 = vitaminB1;
    return this;
  }

  /**
   * @param vitaminB12 vitaminB12 or {@code null} for none
   */
  public ClientFood setVitaminB12(Double vitaminB12) {
    this.vitaminB12 = vitaminB12;
    return this;
  }

  /**
   * @param vitaminB2 vitaminB2 or {@code null} for none
   */
  public ClientFood setVitaminB2(Double vitaminB2) {
    this.vitaminB2 = vitaminB2;
    return this;
  }

  /**
   * @param vitaminB3 vitaminB3 or {@code null} for none
   */
  public ClientFood setVitaminB3(Double vitaminB3) {
    this.vitaminB3 = vitaminB3;
    return this;
  }

  /**
   * @param vitaminB5 vitaminB5 or {@code null} for none
   */
  public ClientFood setVitaminB5(Double vitaminB5) {
    this.vitaminB5 = vitaminB5;
    return this;
  }

  /**
   * @param vitaminB6 vitaminB6 or {@code null} for none
   */
  public ClientFood setVitaminB6(Double vitaminB6) {
    this.vitaminB6 = vitaminB6;
    return this;
  }

  /**
   * @param vitaminC vitaminC or {@code null} for none
   */
  public ClientFood setVitaminC(Double vitaminC) {
    this.vitaminC = vitaminC;
    return this;
  }

  /**
   * @param vitaminD vitaminD or {@code null} for none
   */
  public ClientFood setVitaminD(Double vitaminD) {
    this.vitaminD = vitaminD;
    return this;
  }

  /**
   * @param vitaminE vitaminE or {@code null} for none
   */
  public ClientFood setVitaminE(Double vitaminE) {
    this.vitaminE = vitaminE;
    return this;
  }

  /**
   * @param vitaminK vitaminK or {@code null} for none
   */
  public ClientFood setVitaminK(Double vitaminK) {
    this.vitaminK = vitaminK;
    return this;
  }

  /**
   * @param water water or {@code null} for none
   */
  public ClientFood setWater(Double water) {
    this.water = water;
    return this;
  }

  /**
   * @param zinc zinc or {@code null} for none
   */
  public ClientFood setZinc(Double zinc) {
    this.zinc = zinc;
    return this;
  }

}
