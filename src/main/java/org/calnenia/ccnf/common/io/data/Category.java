/*
 * A category with a positive id, a non-negative parent id, a name, an image name and an amount
 * type, all checked in the constructor and final afterwards. An optional array of further names is
 * only set by the second constructor.
 */
package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.database.IIdProvider;

public class Category implements IIdProvider, INameProvider {

	private final long id;
	private final long parentId;
	private final String name;
	private final AmountType amountType;
	private final String imageName;
	/**
	 * Null when the five-argument constructor is used. The second constructor stores the given
	 * array itself, and getNames returns it too, so changes to it are seen by every holder.
	 */
	private String[] names;
	
	public Category(long id, long parentId, String name, String imageName, AmountType amountType) {
		super();
		// id must be above 0, while parentId may be 0; all strings and the amount type must be
		// non-null.
		if (id <= 0L) {
			throw new IllegalArgumentException("id was not positive");
		}
		if (parentId < 0L) {
			throw new IllegalArgumentException("parent ID was negative");
		}
		if (name == null) {
			throw new IllegalArgumentException("name was null");
		}
		if (imageName == null) {
			throw new IllegalArgumentException("imageName was null");
		}
		if (amountType == null) {
			throw new IllegalArgumentException("amountType was null");
		}

		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.imageName = imageName;
		this.amountType = amountType;
	}
	
	/**
	 * Runs every check of the main constructor first; names itself is not checked and may be null.
	 */
	public Category(long id, long parentId, String name, String[] names, String imageName, AmountType amountType) {
	    this(id, parentId, name, imageName, amountType);
	    this.names = names;
	}
	
	public AmountType getAmountType() {
		return this.amountType;
	}
	
	@Override
	public long getId() {
		return this.id;
	}

	public String getImageName() {
		return this.imageName;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public String[] getNames() {
        return this.names;
    }

    public long getParentId() {
		return this.parentId;
	}
}
