/*
 * Hosts the editable list of water input amounts, pairing AmountListConfigFragment with an
 * AmountListConfigViewModel scoped to this activity. It also receives dialog callbacks. The
 * new-amount dialog opened by the view model under caller key 1076 reports back here, and the
 * entered text is passed on to addNewAmount.
 */
package org.calnenia.ccnf.common.gui.main.water

import android.content.DialogInterface
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import dialog.DialogCallbackListener
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.listconfig.AbstractListConfigActivity
import org.calnenia.ccnf.common.logic.main.AmountWrapper

class AmountListConfigActivity : AbstractListConfigActivity<Double, AmountWrapper, AmountListConfigViewModel>(), DialogCallbackListener {

    override fun onCreate(bundle: Bundle?) {
        devLog("AmountListConfigActivity", "onCreate")
        super.onCreate(bundle)
    }

    override val titleResId: Int
        get() = R.string.water_input_amounts_title

    override fun requiresProPlatinumVersionOrProAccount(): Boolean {
        return true
    }

    override fun createFragment(): AmountListConfigFragment {
        return AmountListConfigFragment()
    }

    override fun createViewModel(): AmountListConfigViewModel {
        val viewModelFactory = AmountListConfigViewModelFactory(this)
        // Using the activity as owner means the fragment's own lookup returns this same view model
        // instance.
        return ViewModelProvider(this, viewModelFactory).get(AmountListConfigViewModel::class.java)
    }

    override fun onClick(callerKey: Long, dialog: DialogInterface?, which: Int, data: Any?) {
        // Only a positive-button result carrying String data from that dialog is handled; cancels
        // and every other caller key fall through to the base class.
        if ((callerKey == 1076L) && (DialogInterface.BUTTON_POSITIVE == which) && (data is String)) {
            viewModel.addNewAmount(this, data)
        } else {
            super.onClick(callerKey, dialog, which, data)
        }
    }
}
