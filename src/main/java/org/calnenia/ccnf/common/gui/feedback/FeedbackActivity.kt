/*
 * Lets the user report a problem with one food, list or recipe item, either by opening that item's
 * editor or by writing a feedback e-mail. onCreate reads the item's ID, name and type from the
 * launching intent and closes the screen at once if any of them is missing. The chosen reason
 * comes from a FeedbackViewModel scoped to this activity. FeedbackFragment binds to that same
 * instance, so a reason picked in its views is what pressedNextButton reads. Both button handlers
 * start the next screen and then finish this one.
 */
package org.calnenia.ccnf.common.gui.feedback

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType

import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.dataedit.EditFoodActivity2
import org.calnenia.ccnf.common.gui.dataedit.EditRecipeActivity
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity

/**
 * "Leave feedback" activity.
 */
class FeedbackActivity : AbstractNavDrawerActivity() {
    /**
     * Stays -1 when the extra is absent, and onCreate rejects any ID below 1, so 0 is refused too.
     */
    private var itemId: Long = -1
    private var itemName: String? = null
    private var itemType: ItemType? = null

    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    override fun getDateForNextActivity(): Long {
        return 0
    }

    override fun getAdMobUnitId(): String? {
        return null
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

    /** @return non-null display name */
    fun displayName(): String {
        // Copied to a local so the null check can smart-cast the mutable property.
        val name = itemName
        if (name != null) {
            return name
        }
        // Only reached while itemName is null, which cannot happen after onCreate has passed its
        // checks.
        return getString(R.string.display_unknown_food_name)
    }

    /** @return the item type */
    fun getItemType(): ItemType? {
        return itemType
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devLog(TAG, "onCreate")
        // With no extras at all, the three fields keep their defaults and fail the check below.
        val intentExtras = intent.extras
        if (intentExtras != null) {
            itemId = intentExtras.getLong(EXTRA_ITEM_ID, -1)
            itemName = intentExtras.getString(EXTRA_ITEM_NAME)
            itemType = intentExtras.getSerializable(EXTRA_ITEM_TYPE) as ItemType?
        }
        // Returns before setContentView, so a rejected launch never inflates the layout or the
        // drawer.
        if (itemId < 1 || itemName == null || itemType == null) {
            Log.e(TAG, "Missing item ID, item name, or item type!")
            finish()
            return
        }

        // init the layout
        setContentView(R.layout.feedback_activity)
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        if (toolbar != null) {
            toolbar.setTitle(R.string.feedback_title)
            setSupportActionBar(toolbar)
        }
        // Must come after setContentView, because the drawer IDs are looked up in the inflated
        // layout.
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)
    }

    /**
     * onClick method.
     *
     * @param view the view (not used)
     */
    @Suppress("unused")
    fun pressedEditButton(view: View) {
        // A null type does nothing, and SPORT falls through to the else branch. Both editors get
        // the ID under the same "extraFoodId" key, and lists share the recipe editor.
        when (itemType ?: return) {
            ItemType.FOOD -> {
                val editFoodIntent = Intent(this, EditFoodActivity2::class.java)
                editFoodIntent.putExtra("extraFoodId", itemId)
                startActivity(editFoodIntent)
                // Finishing here means going back from the editor skips this screen.
                finish()
            }

            ItemType.LIST, ItemType.RECIPE -> {
                val editRecipeIntent = Intent(this, EditRecipeActivity::class.java)
                editRecipeIntent.putExtra("extraFoodId", itemId)
                startActivity(editRecipeIntent)
                finish()
            }
            else -> return
        }
    }

    /**
     * onClick method.
     *
     * @param view the view (not used)
     */
    @Suppress("unused")
    fun pressedNextButton(view: View) {
        // ViewModelProvider returns the instance already stored for this activity if one exists,
        // so the factory's arguments only count on first creation. itemType!! relies on onCreate
        // having rejected a null type.
        val viewModel = ViewModelProvider(this,
                FeedbackViewModelFactory(this, Bundle(), displayName(), itemType!!))
                .get(FeedbackViewModel::class.java)

        val userReason = viewModel.reason.value
        // No e-mail is composed until a real reason has been chosen.
        if (userReason == null || userReason == FeedbackReason.UNSET) {
            return
        }
        // prepare an e-mail
        val subjectBuilder = StringBuilder()
        subjectBuilder.append(getString(R.string.main_navdrawer_email_subject))
        subjectBuilder.append(' ')
        subjectBuilder.append(getAppContext().getAppName(this, false))
        try {
            // The version is appended only if the package lookup succeeds and returns a name. A
            // lookup failure leaves the subject as the text and the app name only.
            val versionCode = packageManager.getPackageInfo(packageName, 0).versionName
            if (versionCode != null) {
                subjectBuilder.append(' ')
                subjectBuilder.append(versionCode)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // ignore
        }
        val bodyText = StringBuilder()
        bodyText.append(getString(R.string.feedback_title))
        bodyText.append('\n')
        bodyText.append(getString(R.string.display_sport_text_category))
        bodyText.append(' ')
        // The body uses the enum constant's name, such as WRONG_VALUES, not its translated text.
        bodyText.append(userReason.name)
        bodyText.append('\n')
        bodyText.append(getString(R.string.display_sport_text_name))
        bodyText.append(' ')
        bodyText.append(displayName())
        bodyText.append('\n')
        bodyText.append(getString(R.string.backup_toast_entryid))
        bodyText.append(' ')
        // In the PURINE edition the ID gets a 'P' prefix, so food 42 is written as "P42, FOOD".
        if (CcnfEdition.PURINE === getAppContext().edition) {
            bodyText.append('P')
        }
        bodyText.append(itemId).append(", ").append(if (itemType != null) itemType?.name else "---")
        bodyText.append("\n\n")
        // For OTHER, a description label followed by blank lines is added.
        if (FeedbackReason.OTHER === userReason) {
            bodyText.append(getString(R.string.display_sport_text_description))
            bodyText.append("\n\n")
        }

        // open the e-mail app
        try {
            val i = Intent(Intent.ACTION_SEND)
            // Needed because the chooser may be started outside the current task.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Asks for apps that handle e-mail messages.
            i.type = "message/rfc822"
            i.putExtra(Intent.EXTRA_EMAIL,
                    arrayOf(getString(R.string.feedback_foods_sports_email)))
            i.putExtra(Intent.EXTRA_SUBJECT, subjectBuilder.toString())
            i.putExtra(Intent.EXTRA_TEXT, bodyText.toString())
            // finish is skipped if starting the chooser throws, so the user stays on this screen
            // and sees the snackbar.
            startActivity(Intent.createChooser(i, getString(R.string.main_navdrawer_email_chooser)))
            finish()
        } catch (e: ActivityNotFoundException) {
            SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE)
                    .text(org.calnenia.android.common.R.string.error_noemailapp)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this)
        } catch (e: RuntimeException) {
            // Any other runtime failure while starting the chooser shows the same no-e-mail-app
            // message.
            SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE)
                    .text(org.calnenia.android.common.R.string.error_noemailapp)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this)
        }
    }

    /** The supported item types. */
    enum class ItemType(
            /** Resource ID of the singular thing name. */
            @StringRes val resId: Int
    ) {

        /** Food. */
        FOOD(R.string.add_new_food_name),

        /** Food list. */
        LIST(R.string.add_new_list_name),

        /** Recipe. */
        RECIPE(R.string.edit_recipe_recipe_name),

        /** Sport. */
        @Suppress("unused")
        SPORT(R.string.add_sport_hint_name),

    }

    companion object {
        private const val TAG = "FeedbackActivity"

        /**
         * Keys the caller must fill in. The type extra must hold an ItemType, which is read back
         * through getSerializable.
         */
        const val EXTRA_ITEM_ID = "extraItemId"
        const val EXTRA_ITEM_NAME = "extraItemName"
        const val EXTRA_ITEM_TYPE = "extraItemType"
    }

}
