package org.calnenia.ccnf.common.io.data;

import android.util.SparseArray;

import java.io.Serializable;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.SerializableSparseArray;

/** The class for the data of a food. */
public class Food implements IIdProvider, INameProvider, Serializable {
	
	/** The Constant serialVersionUID. */
	private static final long					serialVersionUID				= -8345215042236822874L;

	/** The id for unknown foods. */
	public static final long					UNKNOWN_FOOD_ID					= 1112;

	/** The highest predefined food ID. */
	public static final long					UPPER_PREDEFINED_FOOD_ID_LIMIT	= 100000;

	/** The lower bound of the purine dummy food ID range. */
	public static final long					LOWER_PURINE_DUMMIES_RANGE		= 99901;

	/** The upper bound (exclusive) of the private food ID range. */
	public static final long					UPPER_PRIVATE_FOOD_ID_RANGE		= 300001;

	/** The unique food ID. */
	protected long								id								= 100002;

	/** The alkali-acid state of the food. */
	private AlkaliAcid							alkaliAcid;

	/** The unique category ID. */
	private long								categoryId						= -1;

	/** The unique category ID for subcategory. */
	private long								categoryId2						= -1;

	/** The brand of the food. */
	private String								brand;

	/** The brand of the food as accent-free string. */
	private String								brandNoAccent;

	/**
	 * Set to true if this food is a virtual food represeting a user-defined recipe.
	 */
	private boolean								isVirtualFromRecipe;

	/** Set to true if this food was a public recipe. */
	private boolean								wasFromPublicRecipe;

	/** The user-defined comment. */
	private String								comment;

	/** The nutritive values. */
	private final SparseArray<Double>			values;

	/** The amount type of the food. */
	private AmountType							amountType;

	/** The name of the food. */
	private String								name;

	/** The name of the food as accent-free string. */
	private String								nameNoAccent;

	/** The creation date. */
	private DateNoMilliseconds					creationDate;

	/** The date of last change. */
	private DateNoMilliseconds					changeDate;

	/**
	 * If this food was copied from another one, this is the id of the master data Food. Default is <tt>-1</tt>.
	 */
	private long								copiedId						= -1;

	/** The storage timeout date, -1 if not set. */
	private long								storageTimeoutDate				= -1;

	/** The upload ID. */
	private long								uploadId						= UploadIds.NO_UPLOAD
																					.getValue();

	/** If true, the food is marked as deleted. */
	private boolean								isDeleted;

	/**
	 * Set to true if this food was reviewed.
	 */
	private boolean								isReviewed;

	/**
	 * True if vegetarian.
	 */
	private boolean								isVegetarian;

	/**
	 * True if vegan.
	 */
	private boolean								isVegan;

	/**
	 * True if food is lactose-free.
	 */
	private boolean								isLactoseFree;

	/**
	 * True if food is gluten-free.
	 */
	private boolean								isGlutenFree;

	/**
	 * True if food is a natural product.
	 */
	private boolean								isNaturalProduct;

	/**
	 * True if food is Weight Watchers&reg; FlexPoints exception.
	 */
	private boolean								isWwFlexException;

	/**
	 * True if food is Weight Watchers&reg; PointsPlus&reg; exception.
	 */
	private boolean								isWwProPlusException;

	/** Instantiates a new food. */
	public Food() {
		// The initial capacity is the number of nutrients. Values are keyed by
		// FoodValueIndices.getIndex(), which has gaps, not by the enum ordinal.
		values = new SerializableSparseArray<>(FoodValueIndices.size());
		amountType = AmountType.GRAMS;
		alkaliAcid = AlkaliAcid.NEUTRAL;
		// The name starts as an empty string, not null. setName keeps it non-null afterwards.
		name = "";
		// This repeats the field initializer, so a new food always starts with the no-upload ID.
		uploadId = UploadIds.NO_UPLOAD.getValue();
	}

	/**
	 * Throws an exception if the food is not editable.
	 * 
	 * @throws IllegalArgumentException
	 *             in case the food cannot be edited
	 */
	private void ensureIsEditable() {
		// This tests the ID held at call time. Every setter that calls it therefore throws for
		// predefined foods, and the field stays unchanged.
		if (!isEditable()) {
			throw new IllegalArgumentException("Food "
					+ id
					+ " is not editable.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		// Uses getClass, so a subclass instance never equals a plain Food. The accent-free name
		// and brand and the creation and change dates are not compared, so foods differing only
		// there are equal.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Food other = (Food) obj;
		if (id != other.id) {
			return false;
		}
		if (categoryId != other.categoryId) {
			return false;
		}
		if (categoryId2 != other.categoryId2) {
			return false;
		}
		if (isWwFlexException != other.isWwFlexException) {
			return false;
		}
		if (isWwProPlusException != other.isWwProPlusException) {
			return false;
		}
		if (copiedId != other.copiedId) {
			return false;
		}
		if (isDeleted != other.isDeleted) {
			return false;
		}
		if (storageTimeoutDate != other.storageTimeoutDate) {
			return false;
		}
		if (uploadId != other.uploadId) {
			return false;
		}
		if (isVirtualFromRecipe != other.isVirtualFromRecipe) {
			return false;
		}
		if (isVegetarian != other.isVegetarian) {
			return false;
		}
		if (isVegan != other.isVegan) {
			return false;
		}
		if (isLactoseFree != other.isLactoseFree) {
			return false;
		}
		if (isGlutenFree != other.isGlutenFree) {
			return false;
		}
		if (isNaturalProduct != other.isNaturalProduct) {
			return false;
		}
		if (isReviewed != other.isReviewed) {
			return false;
		}
		if (wasFromPublicRecipe != other.wasFromPublicRecipe) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		}
		else if (!name.equals(other.name)) {
			return false;
		}
		if (amountType == null) {
			if (other.amountType != null) {
				return false;
			}
		}
		else if (!amountType.equals(other.amountType)) {
			return false;
		}
		if (alkaliAcid == null) {
			if (other.alkaliAcid != null) {
				return false;
			}
		}
		else if (!alkaliAcid.equals(other.alkaliAcid)) {
			return false;
		}
		if (comment == null) {
			if (other.comment != null) {
				return false;
			}
		}
		else if (!comment.equals(other.comment)) {
			return false;
		}
		if (brand == null) {
			if (other.brand != null) {
				return false;
			}
		}
		else if (!brand.equals(other.brand)) {
			return false;
		}
		// Only keys listed in FoodValueIndices are compared. An unset value matches only another
		// unset value, and a stored 0 differs from unset.
		for (final FoodValueIndices index : FoodValueIndices.values()) {
			final Double thisValue = values.get(index.getIndex());
			final Double thatValue = other.values.get(index.getIndex());
			if (thisValue == null) {
				if (thatValue != null) {
					return false;
				}
			}
			else if (!thisValue.equals(thatValue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the alkali-acid state of the food.
	 * 
	 * @return the alkali-acid state of the food
	 */
	public AlkaliAcid getAlkaliAcid() {
		return alkaliAcid;
	}

	/**
	 * Gets the amount type of the food.
	 * 
	 * @return the amount type of the food
	 */
	public AmountType getAmountType() {
		return amountType;
	}

	/**
	 * Gets the brand of the food.
	 * 
	 * @return the brand of the food
	 */
	public String getBrand() {
		return brand;
	}

	/**
	 * Gets the brand of the food as accent-free string.
	 * 
	 * @return the brand accent-free
	 */
	public String getBrandNoAccent() {
		return brandNoAccent;
	}

	/**
	 * Gets the unique category ID.
	 * 
	 * @return the unique category ID
	 */
	public long getCategoryId() {
		return categoryId;
	}

	/**
	 * Gets the unique sub category ID.
	 * 
	 * @return the unique sub category ID
	 */
	public long getCategoryId2() {
		return categoryId2;
	}

	/**
	 * Gets the date of last change.
	 * 
	 * @return the change date
	 */
	public DateNoMilliseconds getChangeDate() {
		return changeDate;
	}

	/**
	 * Gets the comment.
	 * 
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * If this food was copied from another one, this is the id of the master data Food.
	 * 
	 * @return the copied id
	 */
	public long getCopiedId() {
		return copiedId;
	}

	/**
	 * Gets the creation date.
	 * 
	 * @return the creation date
	 */
	public DateNoMilliseconds getCreationDate() {
		return creationDate;
	}

	/** {@inheritDoc} */
	@Override
	public long getId() {
		return id;
	}

	/** {@inheritDoc}
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Gets the name of the food as accent-free string.
	 * 
	 * @return the name accent-free
	 */
	public String getNameNoAccent() {
		return nameNoAccent;
	}

	/**
	 * Gets the storage timeout date.
	 * 
	 * @return the storage timeout date or -1 if not set
	 */
	public long getStorageTimeoutDate() {
		return storageTimeoutDate;
	}

	/**
	 * Gets the upload ID.
	 * 
	 * @return the upload ID
	 */
	public long getUploadId() {
		return uploadId;
	}

	/**
	 * Gets the value of a certain nutrition fact.
	 * 
	 * @param index
	 *            the index for the nutrition fact
	 * @return the nutrition fact value or -1 if it is not set
	 * @throws IllegalArgumentException
	 *             if index is <tt>null</tt>
	 */
	public double getValue(FoodValueIndices index) {
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		final Double value = values.get(index.getIndex());
		// A missing entry returns -1. setValue removes negative values instead of storing them, so
		// -1 here always means unset.
		if (value == null) {
			return -1.0;
		}
		return value.doubleValue();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Sums weighted fields as a double, then rounds. Every field used here is also compared by
		// equals, so equal foods hash equally. categoryId and categoryId2 are left out. Example:
		// the default id 100002 contributes 0.11 * 100002 = 11000.22.
		double l = 0;
		l += 0.11 * id;
		l += 37;
		l += 3.0 * (name == null ? 0 : name.hashCode());
		l += amountType == null ? 0 : amountType.hashCode();
		l += alkaliAcid == null ? 0 : alkaliAcid.hashCode();
		l += isReviewed ? 7 : 0;
		l += isWwFlexException ? 19 : 0;
		l += isWwProPlusException ? 17 : 0;
		l += comment == null ? 0 : comment.hashCode();
		l += 13.0 * copiedId;
		l += isDeleted ? 23 : 0;
		l += 0.11 * storageTimeoutDate;
		l += 0.11 * uploadId;
		l += brand == null ? 0 : brand.hashCode();
		l += isVirtualFromRecipe ? 7 : 0;
		l += wasFromPublicRecipe ? 3 : 0;
		l += isVegetarian ? 5 : 0;
		l += isVegan ? 7 : 0;
		l += isLactoseFree ? 19 : 0;
		l += isGlutenFree ? 13 : 0;
		l += isNaturalProduct ? 3 : 0;
		for (final FoodValueIndices index : FoodValueIndices.values()) {
			final Double value = values.get(index.getIndex());
			if (value == null) {
				continue;
			}
			l += value.doubleValue();
		}
		// Math.round returns a long, and the cast keeps only its low 32 bits, so a large sum wraps
		// instead of throwing.
		return (int) Math.round(l);
	}

	/**
	 * If true, the food is marked as deleted.
	 * 
	 * @return true or false
	 */
	public boolean isDeleted() {
		return isDeleted;
	}

	/**
	 * Checks if the food is editable, i.e. its ID is not positive or within the user-defined range of IDs.
	 * 
	 * @return true only if food content may be edited freely
	 */
	public boolean isEditable() {
		// Editable means an ID of zero or below, or 100001 to 300000. These bounds match
		// UPPER_PREDEFINED_FOOD_ID_LIMIT and UPPER_PRIVATE_FOOD_ID_RANGE. Example: 100000, 300001
		// and UNKNOWN_FOOD_ID 1112 are not editable, while 0, 100001 and the default 100002 are.
		return (id <= 0) ||
				((id > UPPER_PREDEFINED_FOOD_ID_LIMIT) && (id < UPPER_PRIVATE_FOOD_ID_RANGE));
	}

	/**
	 * True if food is gluten-free.
	 * 
	 * @return true or false
	 */
	public boolean isGlutenFree() {
		return isGlutenFree;
	}

	/**
	 * True if food is lactose-free.
	 * 
	 * @return true or false
	 */
	public boolean isLactoseFree() {
		return isLactoseFree;
	}

	/**
	 * True if food is a natural product.
	 * 
	 * @return true or false
	 */
	public boolean isNaturalProduct() {
		return isNaturalProduct;
	}

	/**
	 * Set to true if this food was reviewed.
	 * 
	 * @return true or false
	 */
	public boolean isReviewed() {
		return isReviewed;
	}

	/**
	 * True if vegan.
	 * 
	 * @return true or false
	 */
	public boolean isVegan() {
		return isVegan;
	}

	/**
	 * True if vegetarian.
	 * 
	 * @return true or false
	 */
	public boolean isVegetarian() {
		return isVegetarian;
	}

	/**
	 * Set to true if this food is a virtual food represeting a user-defined recipe.
	 * 
	 * @return true or false
	 */
	public boolean isVirtualFromRecipe() {
		return isVirtualFromRecipe;
	}

	/**
	 * Gets whether this is a Weight Watchers&reg; FlexPoints exception or not.
	 * 
	 * @return true if this food has unlimited Weight Watchers&reg; FlexPoints
	 */
	public boolean isWwFlexException() {
		return isWwFlexException;
	}

	/**
	 * Gets whether this is a Weight Watchers&reg; PointsPlus&reg; exception or not.
	 * 
	 * @return true if this food has zero Weight Watchers&reg; PointsPlus&reg;
	 */
	public boolean isWwProPlusException() {
		return isWwProPlusException;
	}

	/**
	 * Sets the alkali-acid state of the food.
	 * 
	 * @param alkaliAcid
	 *            the alkali-acid state of the food
	 */
	public void setAlkaliAcid(AlkaliAcid alkaliAcid) {
		// Not guarded by ensureIsEditable, so this can change predefined foods as well.
		this.alkaliAcid = alkaliAcid;
	}

	/**
	 * Sets the amount type of the food.
	 * 
	 * @param amountType
	 *            the amount type of the food
	 * @throws IllegalArgumentException
	 *             if amountType is <tt>null</tt>
	 */
	public void setAmountType(AmountType amountType) {
		// The edit check runs before the null check, so a non-editable food throws its edit error
		// even for a null amountType.
		ensureIsEditable();
		if (amountType == null) {
			throw new IllegalArgumentException("amount type was null");
		}
		this.amountType = amountType;
	}

	/**
	 * Sets the brand of the food.
	 * 
	 * @param brand
	 *            the brand of the food
	 */
	public void setBrand(String brand) {
		// Null is allowed here, unlike in setName. equals and FoodNameComparator both accept a
		// null brand.
		ensureIsEditable();
		this.brand = brand;
	}

	/**
	 * Sets the brand of the food as accent-free string.
	 * 
	 * @param rawBrand
	 *            the brand as accent-free string
	 */
	public void setBrandNoAccent(String rawBrand) {
		// No edit check and no null check. equals and hashCode ignore this field.
		brandNoAccent = rawBrand;
	}

	/**
	 * Sets the unique category ID.
	 * 
	 * @param categoryId
	 *            the new unique category ID
	 */
	public void setCategoryId(long categoryId) {
		// categoryId takes part in equals but not in hashCode, so changing it never alters the
		// hash.
		ensureIsEditable();
		this.categoryId = categoryId;
	}

	/**
	 * Sets the unique sub category ID.
	 * 
	 * @param categoryId2
	 *            the new unique sub category ID
	 */
	public void setCategoryId2(long categoryId2) {
		ensureIsEditable();
		this.categoryId2 = categoryId2;
	}

	/**
	 * Sets the date of last change.
	 * 
	 * @param changeDate
	 *            the date of last change
	 */
	public void setChangeDate(DateNoMilliseconds changeDate) {
		this.changeDate = changeDate;
	}

	/**
	 * Sets the comment.
	 * 
	 * @param comment
	 *            the new comment
	 */
	public void setComment(String comment) {
		// Not guarded by ensureIsEditable. A null comment is allowed and handled by equals and
		// hashCode.
		this.comment = comment;
	}

	/**
	 * If this food was copied from another one, this is the id of the master data Food.
	 * 
	 * @param copiedId
	 *            the copied id
	 */
	public void setCopiedId(long copiedId) {
		this.copiedId = copiedId;
	}

	/**
	 * Sets the creation date.
	 * 
	 * @param creationDate
	 *            the creation date
	 */
	public void setCreationDate(DateNoMilliseconds creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * If set to true, the food is marked as deleted.
	 * 
	 * @param isDeleted
	 *            true to mark the food as deleted, false otherwise
	 */
	public void setDeleted(boolean isDeleted) {
		// Not guarded, so predefined foods can also be marked as deleted.
		this.isDeleted = isDeleted;
	}

	/**
	 * Sets whether the food is gluten-free.
	 * 
	 * @param isGlutenFree
	 *            true if food is gluten-free
	 */
	public void setGlutenFree(boolean isGlutenFree) {
		ensureIsEditable();
		this.isGlutenFree = isGlutenFree;
	}

	/**
	 * Sets the food ID.
	 * 
	 * @param id
	 *            the food ID
	 * @param skipEditCheck
	 *            set to true if check for editable state shall be skipped
	 * @throws IllegalArgumentException
	 *             if id is negative or if food is not editable
	 */
	public void setId(long id, boolean skipEditCheck) {
		// The check uses the ID held before this call. Giving a predefined food a new ID therefore
		// needs skipEditCheck set to true.
		if (!skipEditCheck) {
			ensureIsEditable();
		}
		// Zero is accepted and only negative IDs throw. On a throw the food keeps its old ID.
		if (id < 0) {
			throw new IllegalArgumentException("id is not positive");
		}
		this.id = id;
	}

	/**
	 * Set to true if this food was reviewed.
	 * 
	 * @param isReviewed
	 *            true or false
	 */
	public void setIsReviewed(boolean isReviewed) {
		this.isReviewed = isReviewed;
	}

	/**
	 * Set to true if this food is a virtual food represeting a user-defined recipe.
	 * 
	 * @param isVirtualFromRecipe
	 *            true or false
	 */
	public void setIsVirtualFromRecipe(boolean isVirtualFromRecipe) {
		this.isVirtualFromRecipe = isVirtualFromRecipe;
	}

	/**
	 * Sets whether the food is lactose-free.
	 * 
	 * @param isLactoseFree
	 *            true if food is lactose-free
	 */
	public void setLactoseFree(boolean isLactoseFree) {
		ensureIsEditable();
		this.isLactoseFree = isLactoseFree;
	}

	/**
	 * Sets the name of the food.
	 * 
	 * @param name
	 *            the name of the food
	 * @throws IllegalArgumentException
	 *             if name is <tt>null</tt>
	 */
	public void setName(String name) {
		// The edit check precedes the null check. Rejecting null keeps name non-null, as the
		// constructor started it.
		ensureIsEditable();
		if (name == null) {
			throw new IllegalArgumentException("name was null");
		}
		this.name = name;
	}

	/**
	 * Sets the name of the food as accent-free string.
	 * 
	 * @param rawName
	 *            the name as accent-free string
	 */
	public void setNameNoAccent(String rawName) {
		// No edit check and no null check. equals and hashCode ignore this field.
		nameNoAccent = rawName;
	}

	/**
	 * Sets whether the food is a natural product.
	 * 
	 * @param isNaturalProduct
	 *            true if food is a natural product
	 */
	public void setNaturalProduct(boolean isNaturalProduct) {
		ensureIsEditable();
		this.isNaturalProduct = isNaturalProduct;
	}

	/**
	 * Sets the storage timeout date.
	 * 
	 * @param storageTimeoutDate
	 *            the storage timeout date or -1 if not set
	 */
	public void setStorageTimeoutDate(long storageTimeoutDate) {
		this.storageTimeoutDate = storageTimeoutDate;
	}

	/**
	 * Sets the upload ID.
	 * 
	 * @param uploadId
	 *            the upload ID
	 */
	public void setUploadId(long uploadId) {
		this.uploadId = uploadId;
	}

	/**
	 * Sets the value for a certain nutrition fact. A negative value removes it.
	 * 
	 * @param index
	 *            the index for the nutrition fact
	 * @param value
	 *            the nutrition fact value
	 * @throws IllegalArgumentException
	 *             if index is <tt>null</tt> or the food cannot be edited
	 */
	public void setValue(FoodValueIndices index, double value) {
		// A null index is checked before editability, the reverse of the order in setName and
		// setAmountType.
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		ensureIsEditable();
		// A negative value removes the entry, after which getValue returns -1. Zero is stored as a
		// real value.
		if (value < 0) {
			values.remove(index.getIndex());
		}
		else {
			values.put(index.getIndex(), Double.valueOf(value));
		}
	}

	/**
	 * Sets whether the food is vegan.
	 * 
	 * @param isVegan
	 *            true if food is vegan
	 */
	public void setVegan(boolean isVegan) {
		ensureIsEditable();
		this.isVegan = isVegan;
	}

	/**
	 * Sets whether the food is vegetarian.
	 * 
	 * @param isVegetarian
	 *            true if food is vegetarian
	 */
	public void setVegetarian(boolean isVegetarian) {
		ensureIsEditable();
		this.isVegetarian = isVegetarian;
	}

	/**
	 * Set to true if this food was a public recipe.
	 * 
	 * @param wasFromPublicRecipe
	 *            true or false
	 */
	public void setWasFromPublicRecipe(boolean wasFromPublicRecipe) {
		this.wasFromPublicRecipe = wasFromPublicRecipe;
	}

	/**
	 * Sets whether this is a Weight Watchers&reg; FlexPoints exception.
	 * 
	 * @param isWwFlexException
	 *            true if this food has unlimited Weight Watchers&reg; FlexPoints
	 */
	public void setWwFlexException(boolean isWwFlexException) {
		// Not guarded by ensureIsEditable, unlike the diet flags such as vegan or gluten-free.
		this.isWwFlexException = isWwFlexException;
	}

	/**
	 * Sets whether this is a Weight Watchers&reg; PointsPlus&reg; exception.
	 * 
	 * @param isWwProPlusException
	 *            true if this food has zero Weight Watchers&reg; PointsPlus&reg;
	 */
	public void setWwProPlusException(boolean isWwProPlusException) {
		this.isWwProPlusException = isWwProPlusException;
	}

	/**
	 * True if food was a public recipe.
	 * 
	 * @return true or false
	 */
	public boolean wasFromPublicRecipe() {
		return wasFromPublicRecipe;
	}

}
