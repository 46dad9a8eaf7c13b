/*
 * Gives each day-summary quantity a fixed integer position, read back through getIndex. Positions
 * run without gaps from 2 for energy to 45 for oxalic acid. The matching FoodValueIndices
 * constants use other numbers with gaps, so a value from one enum cannot address the other's data.
 */
package org.calnenia.ccnf.common.io.data;

public enum DaySummaryValueIndices {
	INDEX_ENERGY			 		(2),
	INDEX_CARB			 			(3),
	INDEX_IODINE			 		(4),
	INDEX_PROTEIN			 		(5),
	INDEX_CHOLESTEROL			 	(6),
	INDEX_FAT			 			(7),
	INDEX_PUFA			 			(8),
	INDEX_NATRIUM       			(9),
	INDEX_POTASSIUM     			(10),
	INDEX_MAGNESIUM     			(11),
	INDEX_CALCIUM       			(12),
	INDEX_FIBER			 			(13),
	INDEX_IRON			 			(14),
	INDEX_ZINC			 			(15),
	INDEX_VITAMIN_A     			(16),
	INDEX_SUGAR			 			(17),
	INDEX_VITAMIN_E     			(18),
	INDEX_FOLIC_ACID    			(19),
	INDEX_VITAMIN_B1    			(20),
	INDEX_VITAMIN_B2    			(21),
	INDEX_VITAMIN_B6    			(22),
	INDEX_VITAMIN_C     			(23),
	INDEX_WATER			 			(24),
	INDEX_ALKALI_ACID				(25),
    INDEX_GLYX                      (26),
    INDEX_SFA                       (27),
    INDEX_MUFA                      (28),
    INDEX_TRANS_FAT                 (29),
    INDEX_VITAMIN_B12               (30),
    INDEX_VITAMIN_B3                (31),
    INDEX_ALCOHOL                   (32),
    INDEX_VITAMIN_D                 (33),
    INDEX_COPPER                    (34),
    INDEX_SULFUR                    (35),
    INDEX_MANGANESE                 (36),
    INDEX_CHLORINE                  (37),
    INDEX_FLUORINE                  (38),
    INDEX_PHOSPHOR                  (39),
    INDEX_VITAMIN_K                 (40),
    INDEX_FRUCTOSE                  (41),
    INDEX_STARCH                    (42),
    INDEX_VITAMIN_B5                (43),
    INDEX_PURINE								(44),
    INDEX_OXALIC_ACID							(45),
	/**
	 * The lone semicolon ends the constant list. A new constant goes above it and takes 46 to keep
	 * the run gapless.
	 */
	;
	
	private final int	index;
	
	private DaySummaryValueIndices(int index) {
		this.index = index;
	}

	/**
	 * Gets the index.
	 *
	 * @return the index
	 */
	public int getIndex() {
		// Returns the position given to the constant, for example 9 for INDEX_NATRIUM.
		return index;
	}
		
}
