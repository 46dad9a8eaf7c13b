/*
 * Holds the state of a feedback form as LiveData for data binding. A single selected reason drives
 * everything else: the per-reason flags, the section visibilities and whether the form can be
 * submitted. Click handlers only write `reason`. An observer registered in init fans that value
 * out through applyReason and writes it into the SavedStateHandle. The item type fixes the labels
 * and which rows are shown. Init order matters: observers are attached before any value is set
 * from the item or the saved state, so those first writes already reach the dependent fields.
 */
package org.calnenia.ccnf.common.gui.feedback

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.feedback.FeedbackActivity.ItemType

/**
 * The item name and type come from the factory and do not change after construction; only the
 * reason changes over the model's life.
 */
internal class FeedbackViewModel(
    private val state: SavedStateHandle,
    private val itemNameValue: String,
    private val itemType: ItemType
) : ViewModel() {

    /**
     * Single source of truth for the selection; every other flag below is derived from it by the
     * observer and never set directly from outside.
     */
    val reason: MutableLiveData<FeedbackReason> = MutableLiveData(FeedbackReason.UNSET)
    val itemNameText: MutableLiveData<String> = MutableLiveData("")

    /**
     * Starts as the FOOD resource and is replaced by the actual type's resource in initItemState.
     */
    val itemResId: MutableLiveData<Int> = MutableLiveData(ItemType.FOOD.resId)

    val wrongNameBrandSelected: MutableLiveData<Boolean> = MutableLiveData(false)
    val wrongNameBrandTextResId: MutableLiveData<Int> = MutableLiveData(R.string.feedback_kind_wrong_name_brand)
    val nameVisibility: MutableLiveData<Int> = MutableLiveData(View.VISIBLE)
    /**
     * Set to GONE on every change of wrongNameBrandSelected and never to anything else.
     */
    val nameSectionVisibility: MutableLiveData<Int> = MutableLiveData(View.GONE)
    val nameFoodVisibility: MutableLiveData<Int> = MutableLiveData(View.GONE)

    val wrongValuesSelected: MutableLiveData<Boolean> = MutableLiveData(false)
    val wrongValuesTextResId: MutableLiveData<Int> = MutableLiveData(R.string.feedback_kind_wrong_values)
    val valuesVisibility: MutableLiveData<Int> = MutableLiveData(View.VISIBLE)
    val valuesSectionVisibility: MutableLiveData<Int> = MutableLiveData(View.GONE)
    val valuesFoodVisibility: MutableLiveData<Int> = MutableLiveData(View.GONE)

    val illegalProduct: MutableLiveData<Boolean> = MutableLiveData(false)
    val spam: MutableLiveData<Boolean> = MutableLiveData(false)
    val abusive: MutableLiveData<Boolean> = MutableLiveData(false)
    val medicalAdvice: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * Selecting OTHER makes otherVisibility VISIBLE through its observer.
     */
    val other: MutableLiveData<Boolean> = MutableLiveData(false)
    val otherVisibility: MutableLiveData<Int> = MutableLiveData(View.GONE)

    val canSubmit: MutableLiveData<Boolean> = MutableLiveData(false)

    init {
        // Observers first, so the item and saved-state writes that follow pass through them.
        initInternalObservers()
        initItemState()
        initLiveDataFromState()
    }

    /**
     * Copies the constructor arguments into LiveData and picks labels: SPORT gets the sports
     * wording, every other type the default wording.
     */
    private fun initItemState() {
        val isFood = ItemType.FOOD == itemType
        val isSport = ItemType.SPORT == itemType
        itemNameText.value = itemNameValue
        itemResId.value = itemType.resId
        wrongNameBrandTextResId.value =
            if (isSport) R.string.feedback_kind_wrong_name_sports else R.string.feedback_kind_wrong_name_brand
        wrongValuesTextResId.value =
            if (isSport) R.string.feedback_kind_wrong_values_sports else R.string.feedback_kind_wrong_values
        // The name and values rows exist only for FOOD and SPORT; any other item type hides both.
        nameVisibility.value = if (isFood || isSport) View.VISIBLE else View.GONE
        valuesVisibility.value = if (isFood || isSport) View.VISIBLE else View.GONE
    }

    /**
     * Clears every flag before setting one, so at most one flag is true. With UNSET, all flags
     * stay false.
     */
    private fun applyReason(reason: FeedbackReason) {
        wrongNameBrandSelected.value = false
        wrongValuesSelected.value = false
        illegalProduct.value = false
        spam.value = false
        abusive.value = false
        medicalAdvice.value = false
        other.value = false

        when (reason) {
            FeedbackReason.WRONG_NAME_BRAND -> {
                wrongNameBrandSelected.value = true
            }

            FeedbackReason.WRONG_VALUES -> {
                wrongValuesSelected.value = true
            }

            FeedbackReason.ILLEGAL_PRODUCT -> {
                illegalProduct.value = true
            }

            FeedbackReason.SPAM -> {
                spam.value = true
            }

            FeedbackReason.ABUSIVE -> {
                abusive.value = true
            }

            FeedbackReason.MEDICAL_ADVICE -> {
                medicalAdvice.value = true
            }

            FeedbackReason.OTHER -> {
                other.value = true
            }

            FeedbackReason.UNSET -> Unit
        }
    }

    private fun initInternalObservers() {
        val isFood = ItemType.FOOD == itemType

        // Each new reason is saved under KEY_FEEDBACK_REASON, mirrored into the flags and checked
        // for submit. Example: for a FOOD item, WRONG_VALUES gives false because its id is not
        // greater than itself; for a SPORT item the same reason gives true; UNSET always gives
        // false.
        reason.observeForever { reason ->
            val isSport = ItemType.SPORT == itemType
            state[KEY_FEEDBACK_REASON] = reason
            applyReason(reason)
            // Non-sport items can only be submitted for reasons after WRONG_VALUES
            canSubmit.value = FeedbackReason.UNSET != reason &&
                    (isSport || reason.id > FeedbackReason.WRONG_VALUES.id)
        }

        wrongNameBrandSelected.observeForever { value ->
            nameSectionVisibility.value = View.GONE
            // The food-specific block opens only when the name reason is selected and the item is
            // FOOD; SPORT items never show it.
            nameFoodVisibility.value = if (value && isFood) View.VISIBLE else View.GONE
        }

        wrongValuesSelected.observeForever { value ->
            valuesSectionVisibility.value = View.GONE
            // Same rule as the name block: the food-only part opens only for FOOD items with the
            // values reason selected.
            valuesFoodVisibility.value = if (value && isFood) View.VISIBLE else View.GONE
        }

        other.observeForever { value ->
            otherVisibility.value = if (value) View.VISIBLE else View.GONE
        }
    }

    private fun initLiveDataFromState() {
        // Falls back to UNSET when nothing is stored under the key; assigning reason runs the
        // observer again with this value.
        reason.value = state.get<FeedbackReason>(KEY_FEEDBACK_REASON) ?: FeedbackReason.UNSET
    }

    companion object {
        // Key under which the selected reason is kept in the saved state
        private const val KEY_FEEDBACK_REASON = "selectedFeedbackReason"
    }

    /**
     * Each click handler only sets reason; the observer above updates the flags, visibilities and
     * canSubmit.
     */
    fun onAbusiveClick(view: View) {
        reason.value = FeedbackReason.ABUSIVE
    }

    fun onIllegalProductClick(view: View) {
        reason.value = FeedbackReason.ILLEGAL_PRODUCT
    }

    fun onMedicalAdviceClick(view: View) {
        reason.value = FeedbackReason.MEDICAL_ADVICE
    }

    fun onOtherClick(view: View) {
        reason.value = FeedbackReason.OTHER
    }

    fun onSpamClick(view: View) {
        reason.value = FeedbackReason.SPAM
    }

    fun onWrongNameBrandClick(view: View) {
        reason.value = FeedbackReason.WRONG_NAME_BRAND
    }

    fun onWrongValuesClick(view: View) {
        reason.value = FeedbackReason.WRONG_VALUES
    }
}
