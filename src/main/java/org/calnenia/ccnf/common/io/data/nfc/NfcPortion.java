package org.calnenia.ccnf.common.io.data.nfc;

import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;

/**
 * Sub-class of {@link NfcFood}.
 */
public class NfcPortion {

  public double portionFactor;

  public int predefinedPortionUnit = PredefinedPortionUnit.UNDEFINED.getId();

  public String customUnit;

  public double weightOrVolume;

  /**
   * Creates an {@link NfcPortion} from a {@link Portion}.
   *
   * @param portion
   *          the {@link Portion} object to wrap
   * @return the created {@link NfcPortion}, or <code>null</code> if the {@link Portion} is <code>null</code>
   */
  public static NfcPortion fromPortion(final Portion portion) {
    if (portion == null) {
      return null;
    }
    final NfcPortion instance = new NfcPortion();
    instance.portionFactor = portion.getPortionFactor();
    // The source portion must return a non-null unit. Only the unit's int id is transmitted.
    instance.predefinedPortionUnit = portion.getPredefinedPortionUnit().getId();
    instance.customUnit = portion.getCustomUnit();
    instance.weightOrVolume = portion.getWeightOrVolume();
    return instance;
  }

  /**
   * Converts the {@link NfcPortion} into a {@link Portion}.
   *
   * @return the wrapped {@link Portion}
   */
  public Portion toPortion() {
    final Portion portion = new Portion();
    // Only the portion's values are rebuilt. The id and food id are 0, the external id is -1, and
    // the portion is always editable, even if the source was read-only.
    portion.setId(0L);
    portion.setFoodId(0L);
    portion.setPortionFactor(this.portionFactor);
    final PredefinedPortionUnit unit;
    {
      // An id with no matching unit falls back to UNDEFINED, so the rebuilt Portion never gets a
      // null unit.
      final PredefinedPortionUnit foundUnit = PredefinedPortionUnit.getUnitForId(this.predefinedPortionUnit);
      unit = foundUnit != null ? foundUnit : PredefinedPortionUnit.UNDEFINED;
    }
    portion.setPredefinedPortionUnit(unit);
    portion.setCustomUnit(this.customUnit);
    portion.setWeightOrVolume(this.weightOrVolume);
    portion.setReadOnly(false);
    portion.setExternalId(-1L);
    return portion;
  }

}
