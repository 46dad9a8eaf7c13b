package org.calnenia.ccnf.common.io.data.server;

import org.calnenia.ccnf.common.io.data.Food;

/**
 * <p>Subclass of the regular Food object whose id can be set directly
 * and which is always editable.
 */
public class WorldFood extends Food {

	private static final long serialVersionUID = -1345215042036822835L;

	/**
	 * Writes the inherited id field directly, with no other checks or flags.
	 */
	public final void setId(long id) {
		super.id = id;
	}

	/**
	 * The skipEditCheck flag is ignored, and the id is always stored as given.
	 */
	@Override
	public void setId(long id, boolean skipEditCheck) {
		setId(id);
	}
	
	public WorldFood() {
		super();
		// Starts with id -1 until setId is called.
		setId(-1L);
	}

	@Override
	public boolean isEditable() {
		return true;
	}
}
