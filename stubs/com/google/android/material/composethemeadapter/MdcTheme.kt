// Stand-in for com.google.android.material.composethemeadapter.MdcTheme (the MDC-Android Compose Theme
// Adapter, not served for this build), written for this project: it reads the MDC theme colours of the
// context into a Compose MaterialTheme and shows the content.
package com.google.android.material.composethemeadapter

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.google.android.material.R

/**
 * Only theme colours are read in this stub, so typography and shapes stay at MaterialTheme
 * defaults, unlike the library's MdcTheme, which also reads typography and shapes from the theme.
 */
@Composable
fun MdcTheme(context: Context = LocalContext.current, content: @Composable () -> Unit) {
    val value = TypedValue()
    fun color(attr: Int, default: Color) =
        if (!context.theme.resolveAttribute(attr, value, true)) default
        else Color(if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data)
    val light = !context.theme.resolveAttribute(R.attr.isLightTheme, value, true) || value.data != 0
    val base = if (light) lightColors() else darkColors()
    val colors = base.copy(
        primary = color(R.attr.colorPrimary, base.primary),
        primaryVariant = color(R.attr.colorPrimaryVariant, base.primaryVariant),
        secondary = color(R.attr.colorSecondary, base.secondary),
        secondaryVariant = color(R.attr.colorSecondaryVariant, base.secondaryVariant),
        background = color(android.R.attr.colorBackground, base.background),
        surface = color(R.attr.colorSurface, base.surface),
        error = color(R.attr.colorError, base.error),
        onPrimary = color(R.attr.colorOnPrimary, base.onPrimary),
        onSecondary = color(R.attr.colorOnSecondary, base.onSecondary),
        onBackground = color(R.attr.colorOnBackground, base.onBackground),
        onSurface = color(R.attr.colorOnSurface, base.onSurface),
        onError = color(R.attr.colorOnError, base.onError),
        isLight = light
    )
    MaterialTheme(colors = colors, content = content)
}
