/*
 * Material 3 button with a transparent fill, black text and a thin light-gray border with rounded
 * corners. It keeps the transparent fill and shows light-gray text when disabled.
 */
package app.ui.buttons

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TransparentButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
)
{
    Button(
        onClick = onClick,
        modifier = Modifier
            .border(BorderStroke(1.dp, Color.LightGray), RoundedCornerShape(4.dp)),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor  = Color.Transparent,
            contentColor    = Color.Black,
            disabledContainerColor  = Color.Transparent,
            disabledContentColor    = Color.LightGray
        ),
    ) {
        // The text takes its colour from the contentColor values above, so it turns light gray
        // when disabled.
        Text(
            text = text
        )
    }
}
