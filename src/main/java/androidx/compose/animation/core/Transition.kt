/*
 * Composable helpers bind a Transition to composition. updateTransition keeps one Transition
 * across recompositions, moves it toward each new target state, and calls onTransitionEnd on
 * disposal. createTransitionAnimation keeps one child animation per transition, refreshes its
 * values on every recomposition, and keeps it registered with the transition only while it stays
 * composed.
 */
package androidx.compose.animation.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
fun <S, T, V : AnimationVector> Transition<S>.createTransitionAnimation(
    initialValue: T,
    targetValue: T,
    animationSpec: FiniteAnimationSpec<T>,
    typeConverter: TwoWayConverter<T, V>,
    label: String
): State<T> {
    val transition = this
    // Keyed on the transition, so initialValue and the zero vector built from targetValue are read
    // only when this state is first created.
    val animation = remember(transition) {
        transition.TransitionAnimationState(
            initialValue,
            typeConverter.createZeroVectorFrom(targetValue),
            typeConverter,
            label
        )
    }
    // While seeking, the initial value is updated along with the target.
    if (transition.isSeeking) {
        animation.updateInitialAndTargetValue(
            initialValue,
            targetValue,
            animationSpec
        )
    } else {
        animation.updateTargetValue(targetValue, animationSpec)
    }
    // Adding and removing are tied to this animation's lifetime in composition, so the transition
    // drops it once it leaves.
    DisposableEffect(animation) {
        transition.addAnimation(animation)
        onDispose { transition.removeAnimation(animation) }
    }
    return animation
}

@Composable
fun <S> updateTransition(
    targetState: S,
    label: String? = null
): Transition<S> {
    // There are no remember keys, so targetState only seeds the first Transition; later targets
    // arrive through animateTo.
    val anim = remember { Transition(targetState, label) }
    anim.animateTo(targetState)
    DisposableEffect(anim) {
        onDispose { anim.onTransitionEnd() }
    }
    return anim
}
