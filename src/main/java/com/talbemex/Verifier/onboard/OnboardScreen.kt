/*
 * Builds the onboarding screen: a branding header on top, a scrollable list of items from
 * onboardItems in the middle, and a bottom bar that ends onboarding. The bottom bar starts as a
 * single Continue button. When showConsentFlow is set, pressing it flips the remembered askConsent
 * flag, and the bar is recomposed as an Accept/Decline consent prompt. Either consent answer is
 * written to SharedPrefsStorage before onOnboardingFinished is called. One scroll state drives
 * both the list's scrolling and the fade of the divider under the header.
 */
package com.talbemex.Verifier.onboard

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talbemex.Verifier.R
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.google.android.material.composethemeadapter.MdcTheme
import kotlin.math.max

/**
 * Upper width bound used by the item list, the Continue button and the consent text and row; each
 * is given widthIn(0.dp, MAX_WIDTH).
 */
private val MAX_WIDTH = 600.dp

@Composable
fun OnboardScreen(showConsentFlow: Boolean = false, onOnboardingFinished: () -> Unit) {
    val sharedPrefs = SharedPrefsStorage.getInstance(LocalContext.current)
    // With the consent flow, Continue first asks for consent; the answer and its time are stored.
    var askConsent by remember { mutableStateOf(false) }
    // Both stores run before onOnboardingFinished, so the consent value and its timestamp are
    // written by the time the caller is told to move on.
    val onConsent = { consent: Boolean ->
        sharedPrefs.setTelemetryConsent(consent)
        sharedPrefs.setLastConsentTime(System.currentTimeMillis())
        onOnboardingFinished()
    }
    // askConsent only becomes true from Continue with showConsentFlow set. Without that flag,
    // Continue finishes onboarding at once and the Consent bar never appears.
    Scaffold(topBar = { Branding() }, bottomBar = {
        if (askConsent)
            Consent(onConsent)
        else
            Continue { if (showConsentFlow) askConsent = true else onOnboardingFinished() }
    }) { innerPadding ->

        Column(
                Modifier
                        .fillMaxWidth()
                        .padding(bottom = innerPadding.calculateBottomPadding()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This state is shared: verticalScroll on the contents updates it, and the divider's
            // alpha below reads it.
            val scrollState = rememberScrollState()
            // The target is 1 whenever the list is scrolled off its top (value > 0) and 0 at the
            // top, so the divider fades in under the header only while scrolled.
            val alpha by animateFloatAsState(targetValue = if (scrollState.value > 0) 1f else 0f, animationSpec = tween())

            // Alpha only changes visibility, so the divider keeps its height at 0 and the list
            // does not shift as it fades.
            Divider(modifier = Modifier.alpha(alpha))

            // weight(1f) gives the list the column height left below the divider.
            // wrapContentHeight lets a shorter list keep its own height inside that space, and
            // verticalScroll lets a taller one scroll.
            OnboardContents(
                    modifier = Modifier
                            .widthIn(0.dp, MAX_WIDTH)
                            .weight(1f)
                            .wrapContentHeight()
                            .verticalScroll(scrollState)
            )
        }
    }
}

/**
 * Header for the top bar, built with a custom Layout rather than a Column so it can bottom-align
 * its children in a minimum-height area.
 */
@Composable
internal fun Branding() = Layout(
        content = {
            Spacer(Modifier.height(dimensionResource(R.dimen.margin_normal)))

            val shape = RoundedCornerShape(16)
            Image(
                    painter = painterResource(id = R.drawable.ic_talbemex_logo_black_tagline),
                    contentDescription = null,
                    modifier = Modifier
                            .shadow(elevation = 2.dp, shape, clip = true)
                            .background(color = Color(0xFF90C53D))
                            .border(width = Dp.Hairline, color = MaterialTheme.colors.onSurface, shape)
                            .size(72.dp),
                    colorFilter = ColorFilter.tint(Color.White)
            )

            Text(
                    modifier = Modifier.wrapContentHeight(),
                    text = "Verify",
                    style = MaterialTheme.typography.h4
            )

            Spacer(Modifier.height(dimensionResource(R.dimen.margin_normal)))
        },
        // Stacks the children centered horizontally at the bottom of an area
        // at least 28% of the available height tall.
        measurePolicy = object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // Every child is measured against the full incoming constraints, not against space
                // left over by earlier siblings.
                val placeables = measurables.map { it.measure(constraints) }

                val bodyHeight = placeables.sumOf { it.height }
                // Example: maxHeight 2000 px gives a 560 px floor. With children totalling 300 px,
                // the height is 560 and the first child starts at y 260, pushing the stack to the
                // bottom. With 700 px of children, the height is 700 and the stack starts at 0.
                val height = max((constraints.maxHeight * 0.28f).toInt(), bodyHeight)
                var currentY = height - bodyHeight
                // Width is always the full maxWidth, so the header spans the top bar.
                return layout(constraints.maxWidth, height) {
                    // Subtracting half of each child's width centers it, e.g. maxWidth 1080 and a
                    // 200 px child give x 440.
                    val centerX = constraints.maxWidth / 2
                    placeables.forEach { placeable ->
                        placeable.placeRelative(centerX - placeable.width / 2, currentY)
                        // Children are stacked top to bottom in declaration order with no gaps;
                        // the Spacers supply the outer margins.
                        currentY += placeable.height
                    }
                }
            }
        }
)

/**
 * Bottom bar shown until consent is asked for; the click handler is supplied by OnboardScreen.
 */
@Composable
private fun Continue(onContinuePressed: () -> Unit) {
    // The elevation lifts the bar above the scrolling list behind it.
    Surface(elevation = 4.dp) {
        Column(
                Modifier
                        .fillMaxWidth()
                        .padding(dimensionResource(R.dimen.margin_normal)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Button(
                    modifier = Modifier
                            .widthIn(0.dp, MAX_WIDTH)
                            .fillMaxWidth(),
                    onClick = onContinuePressed
            ) {
                Text(text = "Continue")
            }
        }
    }
}

/**
 * Bottom bar asking about usage reports; each button passes its answer to onConsent, which stores
 * it and finishes onboarding.
 */
@Composable
private fun Consent(onConsent: (Boolean) -> Unit) {
    Surface(elevation = 4.dp) {
        Column(
                Modifier
                        .fillMaxWidth()
                        .padding(dimensionResource(R.dimen.margin_normal)),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.margin_normal)),
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                    modifier = Modifier.widthIn(0.dp, MAX_WIDTH),
                    text = "Send anonymous usage reports of your scans to help improve Verify?",
                    style = MaterialTheme.typography.body1
            )
            // Both buttons have weight 1f, so they split the row width equally after the spacing.
            Row(modifier = Modifier.widthIn(0.dp, MAX_WIDTH), horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.margin_normal))) {
                OutlinedButton(modifier = Modifier.weight(1f), onClick = { onConsent(false) }) {
                    Text(text = "Decline")
                }
                Button(modifier = Modifier.weight(1f), onClick = { onConsent(true) }) {
                    Text(text = "Accept")
                }
            }
        }
    }
}

/**
 * Column of every entry in onboardItems, in list order, with margin_normal between children.
 */
@Composable
fun OnboardContents(modifier: Modifier = Modifier) =
        Column(
                modifier = modifier,
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.margin_normal)),
                horizontalAlignment = Alignment.Start
        ) {
            // These spacers share one small equal weight, one before the first item and one after
            // each item, so any leftover column height is split evenly among them.
            Spacer(Modifier.weight(0.01f))

            onboardItems.forEach { item ->
                OnboardItem(item)

                Spacer(Modifier.weight(0.01f))
            }
        }

/**
 * One row: a tinted 48 dp icon, then a header (with an optional badge) above the body text, all
 * taken from the item's resource ids.
 */
@Composable
fun OnboardItem(item: OnboardItem) {
    Row(
            modifier = Modifier.padding(dimensionResource(R.dimen.margin_normal), 0.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // The tint is contentColorFor the surface color resource, so the icon takes the same color
        // as content drawn on that surface.
        Image(
                painter = painterResource(id = item.image),
                contentDescription = null,
                modifier = Modifier
                        .padding(end = dimensionResource(R.dimen.margin_normal))
                        .size(48.dp),
                colorFilter = ColorFilter.tint(color = contentColorFor(colorResource(R.color.surface)))
        )

        Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            Row(
                    verticalAlignment = Alignment.Top
            ) {
                // weight(1f, false) lets a long header shrink to leave room for the badge without
                // forcing a short header to fill the row, so the badge sits right after the text.
                Text(
                        modifier = Modifier
                                .padding(end = 6.dp)
                                .weight(1f, false),
                        text = stringResource(id = item.header),
                        style = MaterialTheme.typography.h6
                )

                // The badge is drawn only for items flagged isNew, in the error color with
                // matching content color.
                if (item.isNew)
                    Text(
                            modifier = Modifier
                                    .shadow(2.dp, CircleShape)
                                    .background(color = MaterialTheme.colors.error)
                                    .padding(6.dp, 2.dp)
                                    .align(Alignment.CenterVertically),
                            text = "New!",
                            style = MaterialTheme.typography.caption,
                            color = contentColorFor(MaterialTheme.colors.error)
                    )
            }

            Text(
                    text = stringResource(id = item.body),
                    style = MaterialTheme.typography.body1
            )
        }
    }
}

/**
 * Renders the first entry, so this preview needs onboardItems to be non-empty.
 */
@Preview
@Composable
fun OnboardItemPreview() {
    MdcTheme {
        OnboardItem(onboardItems[0])
    }
}

/**
 * Uses the default showConsentFlow of false and an empty callback, so Continue does nothing
 * visible here.
 */
@Preview
@Composable
fun OnboardScreenPreview() {
    MdcTheme {
        OnboardScreen {

        }
    }
}
