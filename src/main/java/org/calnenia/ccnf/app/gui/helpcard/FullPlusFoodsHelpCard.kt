/*
 * Help card with a fixed id, a headline, an image and text taken from shared resources. It can
 * always be displayed and offers no action: the action text is null and performAction does
 * nothing.
 */
package org.calnenia.ccnf.app.gui.helpcard

import android.content.Context
import androidx.annotation.DrawableRes
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.helpcard.IHelpCard
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.helpcard.CcnfHelpCardId

class FullPlusFoodsHelpCard : IHelpCard {

  override fun getId(): Int {
    return CcnfHelpCardId.FULL_PLUS_FOODS.id
  }

  override fun canBeDisplayed(activity: AbstractCalneNiaActivity<*>?): Boolean {
    return true
  }

  override fun getHeadline(context: Context?): String? {
    // With a null context, the headline and text are null.
    return context?.getString(R.string.howto_seal_title)
  }

  @DrawableRes
  override fun getImageResId(): Int {
    return R.drawable.howto_seal
  }

  override fun getText(context: Context?): String? {
    return context?.getString(R.string.howto_seal_text)
  }

  override fun getActionText(context: Context?): Nothing? {
    return null
  }

  override fun performAction(activity: AbstractCalneNiaActivity<*>?) {}
}
