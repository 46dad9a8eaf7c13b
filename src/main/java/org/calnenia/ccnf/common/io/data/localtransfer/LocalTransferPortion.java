package org.calnenia.ccnf.common.io.data.localtransfer;

import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;

/**
 * Local Transfer class for Portion (without ID and FoodID)
 */
public class LocalTransferPortion {
	
	public double portionFactor;
	/**
	 * Stored as the unit's int ID. An object that never has it assigned keeps the UNDEFINED ID.
	 */
	public int predefinedPortionUnit = PredefinedPortionUnit.UNDEFINED.getId();
	public String customUnit;
	public double weightOrVolume;
	
	/**
	 * Create a new LocalTransferPortion data object from a Portion.
	 * @param p the portion object
	 * @return new LocalTransferPortion object containing all data from Portion.
	 */
	public static LocalTransferPortion fromPortion(final Portion p) {
		LocalTransferPortion result = new LocalTransferPortion();
		
		result.portionFactor = p.getPortionFactor();
		// p.getPredefinedPortionUnit() is dereferenced and must not be null.
		result.predefinedPortionUnit = p.getPredefinedPortionUnit().getId();
		result.customUnit = p.getCustomUnit();
		result.weightOrVolume = p.getWeightOrVolume();
		
		return result;
	}

	public Portion toPortion() {
		Portion result = new Portion();
		
		result.setId(0L);
		result.setFoodId(0L);
		result.setPortionFactor(portionFactor);
		PredefinedPortionUnit pp = PredefinedPortionUnit.getUnitForId(this.predefinedPortionUnit);
		// An ID with no matching unit falls back to UNDEFINED.
		result.setPredefinedPortionUnit(pp == null ? PredefinedPortionUnit.UNDEFINED : pp);
		result.setCustomUnit(customUnit);
		result.setWeightOrVolume(weightOrVolume);
		// Rebuilt portions are always writable and carry ID and food ID 0 and external ID -1,
		// whatever the source portion had.
		result.setReadOnly(false);
		result.setExternalId(-1L);
		
		return result;
	}
}
