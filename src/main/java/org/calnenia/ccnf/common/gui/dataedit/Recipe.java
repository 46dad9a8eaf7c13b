package org.calnenia.ccnf.common.gui.dataedit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Ingredient;

/**
 * Recipe/list.
 * 
 */
public class Recipe implements Serializable {

    /**
     * Changing this value makes previously serialized recipes fail to deserialize. Serializing
     * also needs every Ingredient in items to be Serializable.
     */
    private static final long serialVersionUID = 2294431503849659983L;
    
    /**
     * A new instance starts with -1 in foodId, copiedId, storageTimeoutDate and
     * uploaded2CommunityServer, but with 0 in copiedFromPublicRecipeId, so these fields do not
     * share one default.
     */
    private long foodId = -1L;
    /**
     * name starts empty and comment starts null. Setters accept null, so getName can also return
     * null after setName(null).
     */
    private String name = "";
    private AmountType amountType = AmountType.GRAMS;
    /**
     * resultAmount, waterReduction and numberOfPortions start at 0, and their setters do no range
     * checks.
     */
    private double resultAmount;
    private double waterReduction;
    private int numberOfPortions;
    private long copiedId = -1L;
    private long copiedFromPublicRecipeId;
    private long storageTimeoutDate = -1L;
    private long uploaded2CommunityServer = -1L;
    private long categoryId;
    /**
     * New recipes are private by default.
     */
    private boolean privateFlag = true;
    private String comment;
    /**
     * getItems returns this list itself, not a copy, so callers change the recipe's ingredients in
     * place. There is no setter, and the list reference never changes.
     */
    private final List<Ingredient> items = new ArrayList<>();

    /**
     * @return Returns the amountType.
     */
    public AmountType getAmountType() {
        return amountType;
    }

    /**
     * @return Returns the comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * @return Returns the copiedFromPublicRecipeId.
     */
    public long getCopiedFromPublicRecipeId() {
        return copiedFromPublicRecipeId;
    }

    /**
     * @return Returns the copiedId.
     */
    public long getCategoryId() {
        return categoryId;
    }

    public long getCopiedId() {
        return copiedId;
    }

    /**
     * @return Returns the foodId.
     */
    public long getFoodId() {
        return foodId;
    }

    /**
     * @return Returns the items.
     */
    public List<Ingredient> getItems() {
        return items;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Returns the numberOfPortions.
     */
    public int getNumberOfPortions() {
        return numberOfPortions;
    }

    /**
     * @return Returns the resultAmount.
     */
    public double getResultAmount() {
        return resultAmount;
    }

    /**
     * @return Returns the storageTimeoutDate.
     */
    public long getStorageTimeoutDate() {
        return storageTimeoutDate;
    }

    /**
     * @return Returns the uploaded2CommunityServer.
     */
    public long getUploaded2CommunityServer() {
        return uploaded2CommunityServer;
    }

    /**
     * @return Returns the waterReduction.
     */
    public double getWaterReduction() {
        return waterReduction;
    }

    /**
     * @return Returns the privateFlag.
     */
    public boolean isPrivate() {
        return privateFlag;
    }

    /**
     * @param amountType The amountType to set.
     */
    public void setAmountType(final AmountType amountType) {
        this.amountType = amountType;
    }

    /**
     * @param comment The comment to set.
     */
    public void setCategoryId(final long categoryId) {
        this.categoryId = categoryId;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    /**
     * @param copiedFromPublicRecipeId The copiedFromPublicRecipeId to set.
     */
    public void setCopiedFromPublicRecipeId(final long copiedFromPublicRecipeId) {
        this.copiedFromPublicRecipeId = copiedFromPublicRecipeId;
    }

    /**
     * @param copiedId The copiedId to set.
     */
    public void setCopiedId(final long copiedId) {
        this.copiedId = copiedId;
    }

    /**
     * @param foodId The foodId to set.
     */
    public void setFoodId(final long foodId) {
        this.foodId = foodId;
    }

    /**
     * @param name The name to set.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @param numberOfPortions The numberOfPortions to set.
     */
    public void setNumberOfPortions(final int numberOfPortions) {
        this.numberOfPortions = numberOfPortions;
    }

    /**
     * @param privateFlag The privateFlag to set.
     */
    public void setPrivate(final boolean privateFlag) {
        this.privateFlag = privateFlag;
    }

    /**
     * @param resultAmount The resultAmount to set.
     */
    public void setResultAmount(final double resultAmount) {
        this.resultAmount = resultAmount;
    }

    /**
     * @param storageTimeoutDate The storageTimeoutDate to set.
     */
    public void setStorageTimeoutDate(final long storageTimeoutDate) {
        this.storageTimeoutDate = storageTimeoutDate;
    }

    /**
     * @param uploaded2CommunityServer The uploaded2CommunityServer to set.
     */
    public void setUploaded2CommunityServer(final long uploaded2CommunityServer) {
        this.uploaded2CommunityServer = uploaded2CommunityServer;
    }

    /**
     * @param waterReduction The waterReduction to set.
     */
    public void setWaterReduction(final double waterReduction) {
        this.waterReduction = waterReduction;
    }
}
