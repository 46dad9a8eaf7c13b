/*
 * Renders the data transfer form and reports the user's choices through callbacks; the texts and
 * the enabled state of the shop button come from the caller. Radio row 0 shows the upload code
 * once one exists. Row 1 shows the announcement of an available transfer and a field for a
 * download code. Progress arrives as LiveData through observe. A positive maximum step marks a
 * running transfer, which locks the rows, the field and the start button.
 */
package org.calnenia.ccnf.common.gui.datatransfer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * The data transfer screen of [DataTransferActivity]: upload (index 0) creates a data transfer and
 * shows its download code, download (index 1) receives one, either the one announced for the
 * stored user or the one of an entered download code.
 */
@Composable
fun DataTransferScreen(
    introText: String,
    shopButtonText: String,
    shopButtonEnabled: Boolean,
    firstRadioButtonText: String,
    secondRadioButtonText: String,
    onSelectedRadioButton: (Int) -> Unit,
    startButtonText: String,
    onShopButtonClicked: () -> Unit,
    onStartButtonClicked: (Int, String?) -> Unit,
    currentStep: LiveData<Int>,
    maxStep: LiveData<Int>,
    downloadCodeText: String,
    uploadCode: LiveData<String?>,
    availableDataTransferIntroText: String,
    creationDateText: LiveData<String?>,
    availableDataTransferOutroText: String,
    enterDownloadCodeIntroText: String,
    restoreWarningText: String
) {
    // Each LiveData becomes compose state; until it emits, its current value or the given default
    // shows.
    val step by observe(currentStep, 0)
    val max by observe(maxStep, 0)
    val code by observe(uploadCode, null)
    val dateText by observe(creationDateText, null)
    // The choice lives only in this composition and starts at 0 each time the screen is first
    // composed.
    var selected by remember { mutableIntStateOf(0) }
    var enteredCode by remember { mutableStateOf("") }
    // A null or zero maximum means no transfer is running.
    val running = (max ?: 0) > 0

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(introText)
        Button(onClick = onShopButtonClicked, enabled = shopButtonEnabled, modifier = Modifier.padding(top = 8.dp)) {
            Text(shopButtonText)
        }
        listOf(firstRadioButtonText, secondRadioButtonText).forEachIndexed { index, text ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = selected == index, enabled = !running) {
                        // The whole row is the click target, and the new index goes to the caller
                        // at once.
                        selected = index
                        onSelectedRadioButton(index)
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null, so the row's selectable handles the tap and the button only
                // shows the state.
                RadioButton(selected = selected == index, onClick = null, enabled = !running)
                Text(text, Modifier.padding(start = 8.dp))
            }
        }
        if (selected == 0) {
            // Nothing shows until uploadCode holds a value.
            if (code != null) {
                Text(downloadCodeText, Modifier.padding(top = 8.dp))
                Text(code ?: "")
            }
        } else {
            // The announcement block shows only once a creation date text arrives.
            if (dateText != null) {
                Text(availableDataTransferIntroText, Modifier.padding(top = 8.dp))
                Text(dateText ?: "")
                Text(availableDataTransferOutroText)
            }
            Text(enterDownloadCodeIntroText, Modifier.padding(top = 8.dp))
            OutlinedTextField(value = enteredCode, onValueChange = { enteredCode = it }, enabled = !running,
                singleLine = true, label = { Text(downloadCodeText) })
            Text(restoreWarningText, Modifier.padding(top = 8.dp))
        }
        if (running) {
            // Progress is the step divided by the maximum; for example, step 3 of 12 fills a
            // quarter. Because running requires a maximum above zero, the division never uses
            // zero.
            LinearProgressIndicator(
                progress = { (step ?: 0).toFloat() / (max ?: 1) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            )
        }
        // Upload passes null as the code; download passes the entered text, which may be empty.
        Button(
            onClick = { onStartButtonClicked(selected, if (selected == 0) null else enteredCode) },
            // the shop button is offered exactly when the data transfer is not available
            enabled = !running && !shopButtonEnabled,
            modifier = Modifier
                .align(Alignment.End)
                .padding(top = 8.dp)
        ) {
            Text(startButtonText)
        }
    }
}

/** The value of [liveData] as compose state, observed while the composable is shown. */
@Composable
private fun <T> observe(liveData: LiveData<T>, initial: T): androidx.compose.runtime.State<T?> {
    // Keyed on the LiveData, so a different instance starts new state. The default is used only
    // when the LiveData has no value yet.
    val state = remember(liveData) { mutableStateOf<T?>(liveData.value ?: initial) }
    DisposableEffect(liveData) {
        // Every later emission, null included, replaces the state and recomposes its readers.
        val observer = Observer<T> { state.value = it }
        // observeForever is not bound to a lifecycle, so the observer must be removed when the
        // composable leaves.
        liveData.observeForever(observer)
        onDispose { liveData.removeObserver(observer) }
    }
    return state
}
