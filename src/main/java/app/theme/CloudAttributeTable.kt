package app.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * The colour roles of the app's Compose screens (AppTheme), light and dark: Material 3's baseline
 * scheme, so the Compose sheets look like the Material components of the other screens.
 */
object CloudAttributeTable {
    private val light = lightColorScheme()
    private val dark = darkColorScheme()

    fun backgroundDark(): Color = dark.background
    fun backgroundLight(): Color = light.background
    fun errorContainerDark(): Color = dark.errorContainer
    fun errorContainerLight(): Color = light.errorContainer
    fun errorDark(): Color = dark.error
    fun errorLight(): Color = light.error
    fun inverseOnSurfaceDark(): Color = dark.inverseOnSurface
    fun inverseOnSurfaceLight(): Color = light.inverseOnSurface
    fun inversePrimaryDark(): Color = dark.inversePrimary
    fun inversePrimaryLight(): Color = light.inversePrimary
    fun inverseSurfaceDark(): Color = dark.inverseSurface
    fun inverseSurfaceLight(): Color = light.inverseSurface
    fun onBackgroundDark(): Color = dark.onBackground
    fun onBackgroundLight(): Color = light.onBackground
    fun onErrorContainerDark(): Color = dark.onErrorContainer
    fun onErrorContainerLight(): Color = light.onErrorContainer
    fun onErrorDark(): Color = dark.onError
    fun onErrorLight(): Color = light.onError
    fun onPrimaryContainerDark(): Color = dark.onPrimaryContainer
    fun onPrimaryContainerLight(): Color = light.onPrimaryContainer
    fun onPrimaryDark(): Color = dark.onPrimary
    fun onPrimaryLight(): Color = light.onPrimary
    fun onSecondaryContainerDark(): Color = dark.onSecondaryContainer
    fun onSecondaryContainerLight(): Color = light.onSecondaryContainer
    fun onSecondaryDark(): Color = dark.onSecondary
    fun onSecondaryLight(): Color = light.onSecondary
    fun onSurfaceDark(): Color = dark.onSurface
    fun onSurfaceLight(): Color = light.onSurface
    fun onSurfaceVariantDark(): Color = dark.onSurfaceVariant
    fun onSurfaceVariantLight(): Color = light.onSurfaceVariant
    fun onTertiaryContainerDark(): Color = dark.onTertiaryContainer
    fun onTertiaryContainerLight(): Color = light.onTertiaryContainer
    fun onTertiaryDark(): Color = dark.onTertiary
    fun onTertiaryLight(): Color = light.onTertiary
    fun outlineDark(): Color = dark.outline
    fun outlineLight(): Color = light.outline
    fun outlineVariantDark(): Color = dark.outlineVariant
    fun outlineVariantLight(): Color = light.outlineVariant
    fun primaryContainerDark(): Color = dark.primaryContainer
    fun primaryContainerLight(): Color = light.primaryContainer
    fun primaryDark(): Color = dark.primary
    fun primaryLight(): Color = light.primary
    fun scrimDark(): Color = dark.scrim
    fun scrimLight(): Color = light.scrim
    fun secondaryContainerDark(): Color = dark.secondaryContainer
    fun secondaryContainerLight(): Color = light.secondaryContainer
    fun secondaryDark(): Color = dark.secondary
    fun secondaryLight(): Color = light.secondary
    fun surfaceDark(): Color = dark.surface
    fun surfaceLight(): Color = light.surface
    fun surfaceTintDark(): Color = dark.surfaceTint
    fun surfaceTintLight(): Color = light.surfaceTint
    fun surfaceVariantDark(): Color = dark.surfaceVariant
    fun surfaceVariantLight(): Color = light.surfaceVariant
    fun tertiaryContainerDark(): Color = dark.tertiaryContainer
    fun tertiaryContainerLight(): Color = light.tertiaryContainer
    fun tertiaryDark(): Color = dark.tertiary
    fun tertiaryLight(): Color = light.tertiary
}
