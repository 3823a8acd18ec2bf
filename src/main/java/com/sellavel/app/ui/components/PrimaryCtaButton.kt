package com.sellavel.app.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sellavel.app.ui.theme.brandGradientStops

/**
 * Primary CTA — the promoted action on a screen.
 *
 * It fills with the primary colour; [useGradient] paints it with the [brandGradientStops]
 * instead. A 0.5f alpha on the solid fill marks the disabled state. The label sits centred,
 * with an optional leading icon and a centred [CircularProgressIndicator] that replaces it
 * during a submit.
 *
 * @param text      the button label.
 * @param onClick   tap handler, suppressed while disabled or loading.
 * @param useGradient paint the fill with the brand gradient vs the solid primary.
 * @param enabled   false dims the button and ignores taps.
 * @param isLoading swap the label for a spinner (submit-in-flight state).
 * @param leadingIcon an optional leading icon next to the label.
 * @param height    the button height; defaults to 52 dp.
 * @param shape     the outline shape; defaults to rounded corners of 26 dp.
 */
@Composable
fun PrimaryCtaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    useGradient: Boolean = false,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    leadingIcon: ImageVector? = null,
    height: Dp = 52.dp,
    shape: Shape = RoundedCornerShape(26.dp),
) {
    val colorScheme = MaterialTheme.colorScheme
    val solidBackground = colorScheme.primary
    val contentColor = colorScheme.onPrimary
    // Label and icon dim to half alpha when disabled. While loading alone, taps stop but the label
    // is not dimmed, because it is not shown.
    val disabledContentColor = colorScheme.onPrimary.copy(alpha = 0.5f)

    // The same source is passed to clickable, so its press state drives the scale below. remember
    // keeps one instance across recompositions; a fresh one each time would drop the pressed state
    // mid-gesture.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Shrinks to 97% while pressed and springs back with a slight bounce. Because indication is
    // null, this scale is the only press feedback. graphicsLayer scaling leaves the measured size
    // unchanged, so neighbours do not shift.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "primary-cta-press",
    )

    // Disabled state drops the solid fill to a 0.5f alpha; the gradient is used as is.
    val solidColor = if (enabled) solidBackground else solidBackground.copy(alpha = 0.5f)
    val gradientBrush = Brush.horizontalGradient(colors = brandGradientStops)

    // Modifier order: size → scale → clip → background → clickable → content.
    val buttonModifier = modifier
        .height(height)
        .graphicsLayer(
            scaleX = pressScale,
            scaleY = pressScale,
        )
        .clip(shape)
        .then(
            if (useGradient) Modifier.background(brush = gradientBrush)
            else Modifier.background(color = solidColor),
        )
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled && !isLoading,
            onClick = onClick,
        )

    // Only height is fixed here. Width comes from the caller's modifier or from the content.
    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center,
    ) {
        // Loading takes priority over the icon and label. The spinner always uses full
        // contentColor, even when enabled is false.
        when {
            isLoading -> CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = contentColor,
                strokeWidth = 2.dp,
            )
            // The Row wraps its content, so the Box centres the icon and label as one group.
            leadingIcon != null -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The label carries the meaning, so the icon has no content description.
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (enabled) contentColor else disabledContentColor,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = text,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (enabled) contentColor else disabledContentColor,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            else -> Text(
                text = text,
                style = MaterialTheme.typography.labelLarge,
                color = if (enabled) contentColor else disabledContentColor,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
