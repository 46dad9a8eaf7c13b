/*
 * Holds one day's body measurements: weight, three percentages, eight girths, a comment, the date
 * and secondary-server status and source. Every numeric measurement starts at -1.0, which marks it
 * unset. Weight, hip, waist and the three percentages turn negative input into -1.0. The
 * percentages also reject values over 100. The other girths store what they are given. The object
 * is Serializable.
 */
package org.calnenia.ccnf.common.io.data;

import java.io.Serializable;

import org.calnenia.android.common.database.IDateNoTimeProvider;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;

public class BodyWeight implements IIdProvider, IDateNoTimeProvider, Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1174431503849659922L;
	
	/**
	 * Starts at 0; -1 can only come from clearId, since setId rejects negatives.
	 */
	private long id;
    /**
     * Stored in kilograms, as getWeightKg and setWeightKg show.
     */
    private double weight = -1.0d;
    private double bodyFatPercentage = -1.0d;
    private double musclePercentage = -1.0d;
    private double waterPercentage = -1.0d;
    private double hipCm = -1.0d;
    private double waistCm = -1.0d;
    private double chestCm = -1.0d;
    private double underbustCm = -1.0d;
    private double upperArmCm = -1.0d;
    private double thighCm = -1.0d;
    private double kneeCm = -1.0d;
    private double calfCm = -1.0d;
    private String comment;
    /**
     * Set to the current day when the object is built, so a new entry defaults to today.
     */
    private DateNoTime date = new DateNoTime();
    /**
     * Both start as non-null defaults, and their setters reject null, so getters never return
     * null.
     */
    private SecondaryServerStatus secServerStatus = SecondaryServerStatus.NONE;
    private SecondaryServerSource secServerSource = SecondaryServerSource.UNKNOWN;
    
    /**
     * Clears this instances ID so it can be used as a new object in a database whose
     * other entries have IDs, too. Use with much care as this turns it into a different
     * item than the original one.
     */
    public void clearId() {
    	// Bypasses setId's negative check; -1 is the only way to hold a negative id.
    	this.id = -1;
    }

	public double getBodyFatPercentage() {
		return this.bodyFatPercentage;
	}
	
	public double getCalfCm() {
		return this.calfCm;
	}
	
	public double getChestCm() {
		return this.chestCm;
	}
	
	public String getComment() {
		return this.comment;
	}

	@Override
	public DateNoTime getDate() {
		return this.date;
	}
	
	public double getHipCm() {
		return this.hipCm;
	}
	
	@Override
	public long getId() {
		return this.id;
	}
	
	public double getKneeCm() {
		return this.kneeCm;
	}
	
	public double getMusclePercentage() {
		return this.musclePercentage;
	}

	public SecondaryServerSource getSecondaryServerSource() {
        return secServerSource;
    }

    public SecondaryServerStatus getSecondaryServerStatus() {
		return secServerStatus;
	}
	
	public double getThighCm() {
		return this.thighCm;
	}
	
	public double getUnderbustCm() {
		return this.underbustCm;
	}
	
	public double getUpperArmCm() {
		return this.upperArmCm;
	}
	
	public double getWaistCm() {
		return this.waistCm;
	}
	
	public double getWaterPercentage() {
		return this.waterPercentage;
	}
	
	public double getWeightKg() {
		return this.weight;
	}
	
	/**
	 * Example: -5 stores -1.0, 42.5 is kept, 100.5 throws. NaN passes the first test but fails the
	 * <= 100 test, so it throws as well.
	 */
	public void setBodyFatPercentage(double bodyFatPercentage) {
		if (bodyFatPercentage < 0) {
			this.bodyFatPercentage = -1.0d;
			return;
		}
		if (!(bodyFatPercentage <= 100.0d)) {
	    	throw new IllegalArgumentException("invalid body fat percentage value: " + bodyFatPercentage);
	    }
		this.bodyFatPercentage = bodyFatPercentage;
	}
	
	/**
	 * Unlike hip and waist, calf, chest, knee, thigh, underbust and upper arm are stored as given,
	 * so a negative other than -1.0 can end up here.
	 */
	public void setCalfCm(double calfCm) {
		this.calfCm = calfCm;
	}
	
	public void setChestCm(double chestCm) {
		this.chestCm = chestCm;
	}
	
	/**
	 * Null is accepted and stored; no trimming happens.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDate(DateNoTime date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		this.date = date;
	}
	
	/**
	 * Negative values become -1.0. NaN is not less than 0, so it is stored as is.
	 */
	public void setHipCm(double hipCm) {
		if (hipCm < 0.0d) {
			this.hipCm = -1.0d;
			return;
		}
		this.hipCm = hipCm;
	}
	
	/**
	 * Zero is allowed; negatives throw.
	 */
	public void setId(long id) {
		if (id < 0) {
			throw new IllegalArgumentException("id was negative");
		}
		this.id = id;
	}
	
	public void setKneeCm(double kneeCm) {
		this.kneeCm = kneeCm;
	}
	
	/**
	 * Same rule as body fat: negative becomes -1.0, above 100 or NaN throws.
	 */
	public void setMusclePercentage(double musclePercentage) {
		if (musclePercentage < 0) {
			this.musclePercentage = -1.0d;
			return;
		}
		if (!(musclePercentage <= 100.0d)) {
	    	throw new IllegalArgumentException("invalid muscle percentage value: " + musclePercentage);
	    }
		this.musclePercentage = musclePercentage;
	}
    
    public void setSecondaryServerSource(SecondaryServerSource secServerSource) {
		if (secServerSource == null) {
			throw new IllegalArgumentException("secServerSource was null");
		}
        this.secServerSource = secServerSource;
    }

    public void setSecondaryServerStatus(SecondaryServerStatus secServerStatus) {
		if (secServerStatus == null) {
			throw new IllegalArgumentException("secServerStatus was null");
		}
		this.secServerStatus = secServerStatus;
	}

	public void setThighCm(double thighCm) {
		this.thighCm = thighCm;
	}
	
	public void setUnderbustCm(double underbustCm) {
		this.underbustCm = underbustCm;
	}
	
	public void setUpperArmCm(double upperArmCm) {
		this.upperArmCm = upperArmCm;
	}
	
	public void setWaistCm(double waistCm) {
		if (waistCm < 0.0d) {
			this.waistCm = -1.0d;
			return;
		}
		this.waistCm = waistCm;
	}
	
	/**
	 * Same rule as body fat: negative becomes -1.0, above 100 or NaN throws.
	 */
	public void setWaterPercentage(double waterPercentage) {
		if (waterPercentage < 0) {
			this.waterPercentage = -1.0d;
			return;
		}
		if (!(waterPercentage <= 100.0d)) {
	    	throw new IllegalArgumentException("invalid water percentage value: " + waterPercentage);
	    }
		this.waterPercentage = waterPercentage;
	}
	
	/**
	 * Negative becomes -1.0; there is no upper bound.
	 */
	public void setWeightKg(double weightKg) {
		if (weightKg < 0.0d) {
			this.weight = -1.0d;
			return;
		}
    	this.weight = weightKg;
    }
}
