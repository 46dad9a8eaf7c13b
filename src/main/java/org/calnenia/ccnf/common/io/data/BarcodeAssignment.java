/*
 * Links a barcode string (ean) to a food id, plus an upload food id that starts as
 * UploadIds.NO_UPLOAD and can be changed later. Equality and hash code both cover all three
 * values.
 */
package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.database.IIdProvider;

public class BarcodeAssignment implements IIdProvider {

    private final String ean;
    private final long foodId;
    private long uploadFoodId;

    /**
     * ean must be non-null and non-empty and foodId non-negative, so 0 is accepted; otherwise
     * IllegalArgumentException.
     */
    public BarcodeAssignment(String ean, long foodId) {
        super();
        if (ean == null) {
            throw new IllegalArgumentException("ean was null");
        }
        if (ean.isEmpty()) {
            throw new IllegalArgumentException("ean was empty");
        }
        if (foodId < 0) {
            throw new IllegalArgumentException("foodId was invalid");
        }
        this.ean = ean;
        this.foodId = foodId;
        this.uploadFoodId = UploadIds.NO_UPLOAD.getValue();
    }

    /**
     * uploadFoodId is mutable and part of equality, so calling setUploadFoodId changes equals and
     * hashCode; an instance should not be changed while it sits in a hash-based collection.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof BarcodeAssignment)) {
            return false;
        }
        BarcodeAssignment that = (BarcodeAssignment) obj;
        if (this.ean == null) {
            if (that.ean != null) {
                return false;
            }
        } else if (!this.ean.equals(that.ean)) {
            return false;
        }
        return foodId == that.foodId && uploadFoodId == that.uploadFoodId;
    }

    public String getEan() {
        return this.ean;
    }

    public long getFoodId() {
        return this.foodId;
    }

    /**
     * Every instance returns 0, so any lookup by getId cannot tell two assignments apart.
     */
    @Override
    public long getId() {
        // assignments have no ID of their own
        return 0;
    }

    /**
     * @return the uploadFoodId or UploadIds.NO_UPLOAD.getValue()
     */
    public long getUploadFoodId() {
        return this.uploadFoodId;
    }

    /**
     * Uses the same three fields as equals, keeping equal objects at equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.ean == null) ? 0 : this.ean.hashCode());
        result = prime * result + Long.hashCode(this.uploadFoodId);
        result = prime * result + Long.hashCode(this.foodId);
        return result;
    }

    /**
     * @param uploadFoodId the uploadFoodId to set
     */
    public void setUploadFoodId(long uploadFoodId) {
        // No range check: any long, including negative ones, is stored.
        this.uploadFoodId = uploadFoodId;
    }
}
