package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;

/**
 * Selectable portion unit: either a predefined portion unit or a name.
 */
class PortionChoice {
	
	/* Member variables */

	private final PredefinedPortionUnit portionUnit;
	/**
	 * Each constructor sets exactly one of portionUnit and name and leaves the other null.
	 */
	private final String name;
	
	/* Constructors */

	/**
	 * Constructor.
	 * @param aPortionUnit portion
	 */
	PortionChoice(final PredefinedPortionUnit aPortionUnit) {
		super();
		this.portionUnit = aPortionUnit;
		this.name = null;
	}

	/**
	 * Constructor.
	 * @param aName name
	 */
	PortionChoice(final String aName) {
		super();
		this.portionUnit = null;
		this.name = aName;
	}
	
	/* Bean access */

	public String getName() {
		return this.name;
	}

	public PredefinedPortionUnit getPortionUnit() {
		return this.portionUnit;
	}

	/**
	 * Checks whether this object and obj are equal.
	 * 
	 * @param obj Object
	 * @return equality value
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PortionChoice other = (PortionChoice) obj;
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		// Portion units are compared by reference, not with equals().
		return this.portionUnit == other.portionUnit;
	}

	/**
	 * Returns a hash code for the object. 
	 * 
	 * @return hash code
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, so equal choices get equal hash codes.
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result +
			((this.portionUnit == null) ? 0 : this.portionUnit.hashCode());
		return result;
	}

	@Override
	public String toString() {
		if (name == null) {
			if (portionUnit == null) {
				// Only reached when a constructor was given null.
				return "???";
			}
			return portionUnit.toString();
		}
		return name;
	}
}
