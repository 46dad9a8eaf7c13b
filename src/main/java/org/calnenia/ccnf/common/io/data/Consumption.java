/*
 * A consumed amount of a food at a given time, with a change timestamp, an optional Food object,
 * an external id, a from-food flag and a comment. The constructors enforce a non-negative amount,
 * a positive food id, non-null dates and, when given, a non-negative id. The setters for amount,
 * food id and both dates keep those rules.
 */
package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.database.IDateNoMillisecondsProvider;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoMilliseconds;

public class Consumption implements IIdProvider, IDateNoMillisecondsProvider {

	/**
	 * Stays 0 when the four-argument constructor is used.
	 */
	private long id;
	private double amount;
	private long foodId;
	private Food food;
	private DateNoMilliseconds date;
	private DateNoMilliseconds changeDate;
	private long externalId;
	/**
	 * New consumptions count as from food and have an empty comment until set otherwise.
	 */
	private boolean isFromFood = true;
	private String comment = "";

	/**
	 * NaN is not less than 0, so a NaN amount passes this check.
	 */
	public Consumption(double amount, long foodId, DateNoMilliseconds date, DateNoMilliseconds changeDate) {
		super();
		if (amount < 0.0d) {
			throw new IllegalArgumentException("amount was negative");
		}
		if (foodId <= 0) {
			throw new IllegalArgumentException("food ID was not positive");
		}
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		if (changeDate == null) {
			throw new IllegalArgumentException("changeDate was null");
		}
		this.amount = amount;
		this.foodId = foodId;
		this.date = date;
		this.changeDate = changeDate;
	}

	/**
	 * The id is checked only after this(...) has checked the other arguments; 0 is allowed.
	 */
	public Consumption(long id, double amount, long foodId, DateNoMilliseconds date, DateNoMilliseconds changeDate) {
		this(amount, foodId, date, changeDate);
		if (id < 0L) {
			throw new IllegalArgumentException("id was not non-negative");
		}
		this.id = id;
	}
	
	/**
	 * Copies by re-running validation, but shares the same date, changeDate and Food objects with
	 * the source rather than duplicating them.
	 */
	public Consumption(final Consumption copy) {
		this(copy.id, copy.amount, copy.foodId, copy.date, copy.changeDate);
		this.food = copy.food;
		this.externalId = copy.externalId;
		this.isFromFood = copy.isFromFood;
		this.comment = copy.comment;
	}
	
	public double getAmount() {
		return this.amount;
	}

	public DateNoMilliseconds getChangeDate() {
		return changeDate;
	}

	public String getComment() {
		return this.comment;
	}
	
	@Override
	public DateNoMilliseconds getDate() {
		return this.date;
	}

	public long getExternalId() {
		return this.externalId;
	}
	
	public Food getFood() {
		return this.food;
	}

	public long getFoodId() {
		return this.foodId;
	}

	@Override
	public long getId() {
		return this.id;
	}

	public boolean isFromFood() {
		return this.isFromFood;
	}
	
	public void setAmount(double amount) {
		if (amount < 0.0d) {
			throw new IllegalArgumentException("amount was negative");
		}
		this.amount = amount;
	}

	public void setChangeDate(DateNoMilliseconds changeDate) {
		if (changeDate == null) {
			throw new IllegalArgumentException("changeDate was null");
		}
		this.changeDate = changeDate;
	}

	/**
	 * Trims surrounding whitespace; null is kept, so getComment can return null although it starts
	 * as "".
	 */
	public void setComment(String comment) {
		this.comment = (comment == null) ? null : comment.trim();
	}
	
	public void setDate(DateNoMilliseconds date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		this.date = date;
	}
	
	public void setExternalId(long externalId) {
		this.externalId = externalId;
	}

	/**
	 * Does not touch foodId; the Food object and foodId are kept separately.
	 */
	public void setFood(Food food) {
		this.food = food;
	}

	/**
	 * foodId < 1 is the same rule as the constructor's foodId <= 0.
	 */
	public void setFoodId(long foodId) {
		if (foodId < 1) {
			throw new IllegalArgumentException("food ID was not positive");
		}
		this.foodId = foodId;
	}
	
	/**
	 * Unlike the id constructor, no range check is made here.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public void setIsFromFood(boolean isFromFood) {
		this.isFromFood = isFromFood;
	}
}
