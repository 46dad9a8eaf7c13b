-- The predefined food database that the app copies at its first start (the asset offline.db), in its plainest
-- working form: build/aapt.sh writes it from this file. The tables are those that CcnfEncryptedOfflineDatabaseHelper
-- reads, each as its table properties class creates it. The version is the one that the About screen expects
-- (data version 251220, structure version 56).
-- Rows: the five beverages that the water input offers by default (CcnfPreferences, waterInputFoods) and their
-- category, and the bagel (id 2125) in a category of its own, the food by which UpdateChecker finds the predefined
-- data present (without it, every start copies this database again). Values are per 100 ml (beverages) or per
-- 100 g (bagel), stored as thousandths, as FoodConverter stores them.
PRAGMA user_version = 25122056;

CREATE TABLE foodentry (id INTEGER, categoryId INTEGER, name VARCHAR, amountType VARCHAR(1), energy INTEGER, carb INTEGER, be INTEGER, protein INTEGER, cholesterol INTEGER, fat INTEGER, unsatFat INTEGER, natrium INTEGER, potassium INTEGER, magnesium INTEGER, calcium INTEGER, phosphor INTEGER, iron INTEGER, zinc INTEGER, vitaminA INTEGER, betaCarotin INTEGER, vitaminE INTEGER, folicAcid INTEGER, vitaminB1 INTEGER, vitaminB2 INTEGER, vitaminB6 INTEGER, vitaminC INTEGER, water INTEGER, alkaliAcid INTEGER, glyx INTEGER, smallPortion INTEGER, normalPortion INTEGER, hugePortion INTEGER, nameDe VARCHAR, vitaminB12 INTEGER, vitaminB3 INTEGER, alcohol INTEGER, categoryId2 INTEGER, wwException INTEGER, comment VARCHAR, originalId INTEGER, deleted INTEGER, serverId INTEGER, serverRev INTEGER, nameEs VARCHAR, vitaminD INTEGER, copper INTEGER, sulfur INTEGER, manganese INTEGER, chlorine INTEGER, fluorine INTEGER, phosphor2 INTEGER, wwFlexException INTEGER, brand VARCHAR, vitaminK INTEGER, fructose INTEGER, starch INTEGER, vitaminB5 INTEGER, nameIt VARCHAR, nameFr VARCHAR, vegetarianVeganFlags INTEGER, lactoseFreeFlag INTEGER, glutenFreeFlag INTEGER, naturalProductFlag INTEGER, creationDate INTEGER, changeDate INTEGER, purine INTEGER, nameNoAccentEn VARCHAR, nameNoAccentDe VARCHAR, nameNoAccentEs VARCHAR, nameNoAccentFr VARCHAR, nameNoAccentIt VARCHAR, brandNoAccent VARCHAR, oxalicAcid INTEGER);
CREATE TABLE portionentry (_id INTEGER PRIMARY KEY AUTOINCREMENT, foodId INTEGER, portionFactor INTEGER, predefinedUnit INTEGER, customUnit VARCHAR, weightOrVolume INTEGER, readOnly INTEGER, externalId INTEGER);
CREATE TABLE categoryentry (id INTEGER, parentId INTEGER, name VARCHAR, nameDe VARCHAR, imageName VARCHAR, nameEs VARCHAR, nameIt VARCHAR, nameFr VARCHAR, amountType VARCHAR(1));
CREATE TABLE foodreplacement (fromFoodId INTEGER PRIMARY KEY, toFoodId INTEGER);
CREATE TABLE barcodeentry (ean VARCHAR, foodId INTEGER, uploaded INTEGER);
CREATE TABLE brandentry (_id INTEGER, name VARCHAR);
CREATE TABLE phoneticCodeDoubleMetaphone (foodid INTEGER, appLocale VARCHAR, code VARCHAR, position INTEGER);
CREATE TABLE sportscategoryentry (id INTEGER, parentId INTEGER, name VARCHAR, nameDe VARCHAR, imageName VARCHAR, nameEs VARCHAR, nameIt VARCHAR, nameFr VARCHAR, amountType VARCHAR(1));
CREATE TABLE sportentry (id INTEGER, categoryId INTEGER, nameEn VARCHAR, nameDe VARCHAR, met INTEGER, kcalperhour INTEGER, displayDistance INTEGER, deleted INTEGER, nameEs VARCHAR, desc VARCHAR, categoryId2 INTEGER, categoryId3 INTEGER, categoryId4 INTEGER, nameIt VARCHAR, nameFr VARCHAR, nameNoAccentEn VARCHAR, nameNoAccentDe VARCHAR, nameNoAccentEs VARCHAR, nameNoAccentFr VARCHAR, nameNoAccentIt VARCHAR);
CREATE TABLE sportsPhoneticCodeDoubleMetaphone (foodid INTEGER, appLocale VARCHAR, code VARCHAR, position INTEGER);
CREATE TABLE invalidofflinelicenseentry (_id INTEGER PRIMARY KEY AUTOINCREMENT, purchaseDetail VARCHAR, purchaseToken VARCHAR);

-- One name for every language, as CategoryConverter and FoodConverter write a single name.
INSERT INTO categoryentry (id, parentId, name, nameDe, imageName, nameEs, nameIt, nameFr, amountType)
  VALUES (1, 0, 'Drinks', 'Drinks', 'cat_drinks_color', 'Drinks', 'Drinks', 'Drinks', 'L'),
  (2, 0, 'Bakery products', 'Bakery products', 'cat_bakery_products_color', 'Bakery products', 'Bakery products', 'Bakery products', 'G');

INSERT INTO foodentry (id, categoryId, amountType, energy, water, deleted, brand, brandNoAccent,
    name, nameDe, nameEs, nameIt, nameFr, nameNoAccentEn, nameNoAccentDe, nameNoAccentEs, nameNoAccentFr, nameNoAccentIt)
  VALUES
  (1997, 1, 'L', 0, 100000, 0, '', '', 'Water', 'Water', 'Water', 'Water', 'Water', 'water', 'water', 'water', 'water', 'water'),
  (1077, 1, 'L', 0, 100000, 0, '', '', 'Mineral water', 'Mineral water', 'Mineral water', 'Mineral water', 'Mineral water', 'mineral water', 'mineral water', 'mineral water', 'mineral water', 'mineral water'),
  (13642, 1, 'L', 0, 100000, 0, '', '', 'Sparkling water', 'Sparkling water', 'Sparkling water', 'Sparkling water', 'Sparkling water', 'sparkling water', 'sparkling water', 'sparkling water', 'sparkling water', 'sparkling water'),
  (2240, 1, 'L', 1000, 99500, 0, '', '', 'Tea', 'Tea', 'Tea', 'Tea', 'Tea', 'tea', 'tea', 'tea', 'tea', 'tea'),
  (40550, 1, 'L', 2000, 99000, 0, '', '', 'Coffee', 'Coffee', 'Coffee', 'Coffee', 'Coffee', 'coffee', 'coffee', 'coffee', 'coffee', 'coffee');

INSERT INTO foodentry (id, categoryId, amountType, energy, carb, protein, fat, water, deleted, brand, brandNoAccent,
    name, nameDe, nameEs, nameIt, nameFr, nameNoAccentEn, nameNoAccentDe, nameNoAccentEs, nameNoAccentFr, nameNoAccentIt)
  VALUES
  (2125, 2, 'G', 257000, 50500, 10000, 1600, 35000, 0, '', '', 'Bagel', 'Bagel', 'Bagel', 'Bagel', 'Bagel', 'bagel', 'bagel', 'bagel', 'bagel', 'bagel');
