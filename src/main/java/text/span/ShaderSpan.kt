/*
 * Gives text a shader built from a color that callers set through colorValue, which reads and
 * writes the packed Long form of the Color2 kept in colorState; shaderState turns that color into
 * the shader the span applies when the text is drawn.
 */
package text.span

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import color.Color2
import compose.internal.StateFactory
import graphics.ShaderFactory
import paint.ShaderDrawer

internal class ShaderSpan(
    val shaderProvider: ShaderFactory,
    private val fraction: Float
) : CharacterStyle(), UpdateAppearance {
    private val colorState = StateFactory.createState(
        value = Color2.fromValue(Color2.unspecified())
    )

    private val shaderState = StateFactory.createDerivedState {
        // Either unspecified check yields null, so an unset color gives no shader.
        if (colorValue == Color2.unspecified() || Color2.isUnspecified(
                colorValue
            )
        ) null else shaderProvider.createShader(colorValue)
    }

    var colorValue: Long
        get() = colorState.value.packedValue
        set(value) {
            colorState.value = Color2.fromValue(value)
        }

    override fun updateDrawState(tp: TextPaint) {
        ShaderDrawer.apply(tp, fraction)
        // Set after ShaderDrawer.apply, so this shader is what the paint ends with; a null value
        // clears any shader the paint had.
        tp.shader = shaderState.value
    }
}
