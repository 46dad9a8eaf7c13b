/*
 * Draws a full-width row with a Material 3 radio button and its label after it. The button is
 * black whether selected or not and light gray when disabled. The caller owns the selection:
 * checked and onClick pass straight through, so the button changes only when the caller updates
 * checked.
 */
package app.ui.buttons

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun BlackRadioButton(
    text: String,
    checked: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
)
{
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = checked,
            onClick = onClick,
            enabled = enabled,
            colors   = RadioButtonDefaults.colors(
                selectedColor           = Color.Black,
                unselectedColor         = Color.Black,
                disabledSelectedColor   = Color.LightGray,
                disabledUnselectedColor = Color.LightGray),
        )
        // The label has no click handler, so only the radio button itself triggers onClick.
        Text(text = text)
    }
}
