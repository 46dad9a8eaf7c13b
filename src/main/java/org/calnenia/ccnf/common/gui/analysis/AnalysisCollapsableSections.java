/*
 * Groups the rows of the nutrient table into five collapsible sections: macros, supplements,
 * minerals, trace elements and vitamins. Each constant holds a numeric key, the view ids of its
 * header icon and label, and the view ids of the rows it contains. getSectionForId maps a numeric
 * key back to its section.
 */
package org.calnenia.ccnf.common.gui.analysis;

import java.util.Arrays;
import java.util.List;

import org.calnenia.ccnf.common.R;

public enum AnalysisCollapsableSections {
	
	MACROS(0, R.id.macroSectionIcon, R.id.macroSectionLabel,
			R.id.purineRow, R.id.mealEnergyRow, R.id.totalFatRow,
			R.id.sfaRow, R.id.mufaRow, R.id.pufaRow, R.id.cholesterolRow,
			R.id.carbRow, R.id.starchRow, R.id.sugarRow, R.id.fructoseRow,
			R.id.fiberRow, R.id.proteinRow, R.id.natriumRow),
	
	SUPPLEMENTS(1, R.id.supplementSectionIcon, R.id.supplementSectionLabel,
			R.id.waterRow, R.id.wwPointsRow, R.id.skaldemanRow,
			R.id.beRow, R.id.alcoholRow, R.id.oxalicAcidRow),
	
	MINERALS(2, R.id.mineralSectionIcon, R.id.mineralSectionLabel,
			R.id.potassiumRow, R.id.calciumRow, R.id.magnesiumRow,
			R.id.phosphorRow, R.id.chlorineRow), 
	
	TRACE_ELEMENTS(3, R.id.traceSectionIcon, R.id.traceSectionLabel,
			R.id.ironRow, R.id.zincRow, R.id.iodineRow), 
	
	VITAMINS(4, R.id.vitaminSectionIcon, R.id.vitaminSectionLabel,
			R.id.vitaminARow, R.id.vitaminDRow, R.id.vitaminERow, R.id.folicAcidRow,
			R.id.vitaminB1Row, R.id.vitaminB2Row, R.id.vitaminB3Row, R.id.vitaminB5Row,
			R.id.vitaminB6Row, R.id.vitaminB12Row, R.id.vitaminCRow, R.id.vitaminKRow);
	
	/**
	 * The keys run from 0 to 4 in declaration order. Lookup compares against this stored value,
	 * not against ordinal().
	 */
	private final int id;
	
	private final int iconId;
	
	private final int labelId;
	
	private final List<Integer> ingredientRowIds;
	
	private AnalysisCollapsableSections(final int id, final int iconId, final int labelId, final Integer... ingredientRowIds) {
		this.id = id;
		this.iconId = iconId;
		this.labelId = labelId;
		// Arrays.asList returns a fixed-size list backed by the varargs array, so callers of
		// getIngredientRowIds cannot add or remove rows.
		this.ingredientRowIds = Arrays.asList(ingredientRowIds);
	}
	
	/**
	 * Scans the sections in declaration order and returns null for a key that matches no section,
	 * such as 5 or -1.
	 */
	public static AnalysisCollapsableSections getSectionForId(final int id) {
		for (final AnalysisCollapsableSections nextSection : AnalysisCollapsableSections.values()) {
			if (id == nextSection.getId()) {
				return nextSection;
			}
		}
		return null;
	}

	public int getIconId() {
		return iconId;
	}

	public int getId() {
		return id;
	}

	public List<Integer> getIngredientRowIds() {
		return ingredientRowIds;
	}

	public int getLabelId() {
		return labelId;
	}

}
