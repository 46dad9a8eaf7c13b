package org.calnenia.ccnf.common.context;

/**
 * Possible CCNF editions.
 */
public enum CcnfEdition {
	/** The Full Edition */
	FULL,
	/** The World Pro edition */
	WORLD,
	/** The Purine edition */
	PURINE,
}
