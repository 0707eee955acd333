package com.syvatix.app

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// === Timeline controls ===
// Bump/lower this to make the intro longer or shorter.
const val WELCOME_DURATION_MS = 3000L
// Reduced-motion users get a near-instant fade instead of the full timeline.
const val WELCOME_REDUCED_MOTION_MS = 400L

// ---------------------------------------------------------------------------
// Brand palette
// ---------------------------------------------------------------------------
private val WelcomeBg = Color(0xFF0E1013)
private val WelcomeSlabStroke = Color(0xFF3A414B)
private val WelcomeSlabZone = Color(0xFF171A1F)
private val WelcomeAmber = Color(0xFFF5A623)
private val WelcomeHighlight = Color(0xFFF2F3F5) // top-edge highlight of the label zone

/**
 * Short branded logo intro, fully Compose-drawn. [onComplete] is invoked once the
 * animation finishes.
 */
@Composable
fun WelcomeAnimationOverlay(onComplete: () -> Unit) {
    val context = LocalContext.current
    // Reduced-motion: if animations are disabled system-wide, show a quick fade only.
    val reducedMotion = remember {
        // If reading the setting throws, the full animation plays. A missing setting reads as 1f,
        // so it also counts as motion enabled.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) == 0f
        }.getOrDefault(false)
    }
    val durationMs = if (reducedMotion) WELCOME_REDUCED_MOTION_MS else WELCOME_DURATION_MS

    // Linear progress 0f→1f driven by the frame clock; the completion check uses the
    // same elapsed time.
    val progress = remember { mutableStateOf(0f) }
    // Keeps the effect, keyed only on durationMs, calling the latest onComplete without restarting
    // the timeline when the caller passes a new lambda.
    val completeState = rememberUpdatedState(onComplete)

    LaunchedEffect(durationMs) {
        // Elapsed time counts from the first frame after launch, not from composition, so a slow
        // first frame doesn't eat into the timeline.
        val start = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            val elapsed = (now - start) / 1_000_000L
            progress.value = (elapsed.toFloat() / durationMs).coerceIn(0f, 1f)
            // Progress is already clamped to 1 here, so the last state is the finished frame.
            // onComplete runs once per launch of the effect.
            if (elapsed >= durationMs) break
        }
        completeState.value()
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        drawWelcomeFrame(progress.value, reducedMotion)
    }
}

private fun DrawScope.drawWelcomeFrame(progress: Float, reducedMotion: Boolean) {
    // === Timeline: fades out over the final timeline window ===
    val fadeOut = when {
        // With 3000 ms, 0.8667 is about 2600 ms, so the fade covers the last ~400 ms. Under
        // reduced motion nothing fades, and the overlay stays opaque until onComplete.
        reducedMotion || progress <= 0.8667f -> 1f
        else -> {
            // For example, progress 0.9333 gives fade 0.5, so everything is drawn at half alpha.
            val fade = ((progress - 0.8667f) / 0.1333f).coerceIn(0f, 1f)
            1f - fade
        }
    }

    // === Timeline: entry reveal over the first 20 % of the timeline ===
    val entrance = (progress.coerceIn(0f, 1f) / 0.2f).coerceIn(0f, 1f)
    // With 3000 ms, the entrance spans the first 600 ms and alpha reaches 1 after 300 ms.
    val easedEntrance = if (reducedMotion) 1f else easeOutCubic(entrance)
    // Slide-up travel over the whole entrance, alpha over its first half.
    // Under reduced motion the slab appears in place.
    val alphaReveal = if (reducedMotion) 1f else (entrance / 0.5f).coerceIn(0f, 1f)
    // Starts 80 dp below centre and eases to 0, so the slab settles exactly centred.
    val slideUpPx = if (reducedMotion) 0f else (1f - easedEntrance) * 80.dp.toPx()

    // ---- Slab proportions (64 % of the shorter side wide, 1.4× as tall) ----
    val slabWidth = minOf(size.width, size.height) * 0.64f
    // Height is 0.896 of the shorter side, so the slab still fits in landscape.
    val slabHeight = slabWidth * 1.4f
    val slabLeft = (size.width - slabWidth) / 2f
    val slabTop = (size.height - slabHeight) / 2f + slideUpPx
    val slabRect = Rect(slabLeft, slabTop, slabLeft + slabWidth, slabTop + slabHeight)
    val slabCorner = 20.dp.toPx()

    // Inner label-zone card, inset 6 % from the slab.
    val zoneInsetX = slabWidth * 0.06f
    val zoneInsetY = slabHeight * 0.06f
    val zoneRect = Rect(
        slabLeft + zoneInsetX,
        slabTop + zoneInsetY,
        slabLeft + slabWidth - zoneInsetX,
        slabTop + slabHeight - zoneInsetY
    )
    val zoneCorner = 12.dp.toPx()

    // === Background ===
    drawRect(color = WelcomeBg.copy(alpha = fadeOut), size = size)

    // === Slab card fades in with the entrance ===
    val slabAlpha = alphaReveal * fadeOut

    // Fill — the label zone.
    drawRoundRect(
        color = WelcomeSlabZone.copy(alpha = slabAlpha),
        topLeft = zoneRect.topLeft,
        size = zoneRect.size,
        cornerRadius = CornerRadius(zoneCorner)
    )

    // === Timeline 0.200–0.500: light sweep slices the slab (hidden on reduced motion) ===
    if (!reducedMotion && progress > 0.200f && progress < 0.500f) {
        // With 3000 ms, the sweep lasts 900 ms, from 600 ms to 1500 ms.
        val sweepProgress =
            ((progress - 0.200f) / 0.3f).coerceIn(0f, 1f)   // normalized sweep position
        val eased = easeInOutSine(sweepProgress)
        // Sweep slices the slab along X only: starts just beyond the left edge, ends just
        // beyond the right edge.
        val sweepEdgeOffset = slabWidth * 0.22f
        // Start and end lie one band width beyond the slab, and the envelope is 0 at both ends, so
        // the sweep shows no visible pop-in or pop-out.
        val sweepStartX = slabRect.left - sweepEdgeOffset
        val sweepEndX = slabRect.right + sweepEdgeOffset
        val sweepX = sweepStartX + eased * (sweepEndX - sweepStartX)
        val sweepY = slabRect.center.y

        // Clip the sweep strip to the slab so it slices across it (crop only).
        val slabPath = Path().apply {
            addRoundRect(
                RoundRect(
                    slabRect,
                    CornerRadius(slabCorner, slabCorner),
                    CornerRadius(slabCorner, slabCorner),
                    CornerRadius(slabCorner, slabCorner),
                    CornerRadius(slabCorner, slabCorner)
                )
            )
        }
        // Sine envelope — fades the bright spot in and out as it crosses.
        val envelope = sin(sweepProgress * PI.toFloat())

        clipPath(slabPath) {
            // Rotating about the band's own centre tilts it without shifting where it crosses the
            // slab.
            rotate(degrees = 20f, pivot = Offset(sweepX, sweepY)) {
                // Vertical band: transparent → amber spot → transparent across its width.
                val bandWidth = slabWidth * 0.22f
                val bandHeight = slabHeight * 3f                 // tall enough to always cover the slab
                val bandLeft = sweepX - bandWidth / 2f
                // Equals slabRect.center.y - bandHeight / 2, which centres the band vertically on
                // the slab.
                val bandTop = slabRect.top - bandHeight / 2f + slabHeight / 2f
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            WelcomeAmber.copy(alpha = 0f),
                            WelcomeAmber.copy(alpha = 0.85f * envelope),
                            WelcomeAmber.copy(alpha = 0f)
                        ),
                        startX = bandLeft,
                        endX = bandLeft + bandWidth
                    ),
                    topLeft = Offset(bandLeft, bandTop),
                    size = Size(bandWidth, bandHeight)
                )
            }
        }
    }

    // Stroke — drawn after the sweep so the outline sits on top of it.
    drawRoundRect(
        color = WelcomeSlabStroke.copy(alpha = slabAlpha),
        topLeft = slabRect.topLeft,
        size = slabRect.size,
        cornerRadius = CornerRadius(slabCorner),
        style = Stroke(width = 2.dp.toPx())
    )

    // Thin highlight along the top edge of the label zone.
    val highlightInset = zoneCorner * 0.5f
    drawLine(
        color = WelcomeHighlight.copy(alpha = 0.12f * alphaReveal * fadeOut),
        start = Offset(zoneRect.left + highlightInset, zoneRect.top),
        end = Offset(zoneRect.right - highlightInset, zoneRect.top),
        strokeWidth = 1.5.dp.toPx()
    )

    // == Amber pulse rings (top-right) ==
    if (!reducedMotion && progress > 0.5f) {
        // Rings expand from the slab's top-right corner.
        val pivot = Offset(slabRect.right, slabRect.top)
        val maxRadius = slabWidth * 1.6f
        // Pulse time on a 900-unit scale over progress 0.5–0.8.
        val pulseTime = (progress - 0.5f) / 0.3f * 900f

        // Draw both staggered rings
        for (i in 0..1) {
            val staggerOffset = if (i == 1) 250f else 0f
            // The second ring starts at 250 yet still ends at 900, so it grows faster. At
            // pulseTime 575, ring 0 is at 0.64 and ring 1 at 0.5.
            val easedProgress = ((pulseTime - staggerOffset) / (900f - staggerOffset)).coerceIn(0f, 1f)

            if (easedProgress > 0f) {
                val radius = maxRadius * easedProgress
                val ringAlpha = (1f - easedProgress) * 0.9f * alphaReveal * fadeOut

                // Skips rings too faint to see.
                if (ringAlpha > 0.01f) {
                    drawCircle(
                        color = WelcomeAmber.copy(alpha = ringAlpha),
                        radius = radius,
                        center = pivot,
                        style = Stroke(width = 2.5.dp.toPx())
                    )
                }
            }
        }
    }
}

/** Smooth ease-in-out sine. */
private fun easeInOutSine(t: Float): Float = -(cos(PI * t).toFloat() - 1f) / 2f

// Ease-out cubic: 1 - (1 - t)^3
private fun easeOutCubic(t: Float): Float {
    // For t in 0..1 the result also runs 0..1. Mid-way, t 0.5 gives 0.875.
    val inv = 1f - t
    return 1f - inv * inv * inv
}
