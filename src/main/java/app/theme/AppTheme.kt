/*
 * Builds the Material 3 light and dark color schemes, a set of text styles, and a composable that
 * applies them to the content it wraps. Each scheme fills every color role it sets from the
 * matching CloudAttributeTable getter, with a Light or Dark suffix. XworksTheme picks one scheme
 * from darkTheme, which defaults to the system dark setting, and passes it with AppTypography to
 * MaterialTheme. The schemes and typography are top-level vals, so they are built once and shared
 * by every call.
 */
package app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each role passed here comes from its Light getter. Any role not passed keeps the default value
 * that lightColorScheme gives it.
 */
val LightColorScheme = lightColorScheme(
    primary = CloudAttributeTable.primaryLight(),
    onPrimary = CloudAttributeTable.onPrimaryLight(),
    primaryContainer = CloudAttributeTable.primaryContainerLight(),
    onPrimaryContainer = CloudAttributeTable.onPrimaryContainerLight(),
    inversePrimary = CloudAttributeTable.inversePrimaryLight(),
    secondary = CloudAttributeTable.secondaryLight(),
    onSecondary = CloudAttributeTable.onSecondaryLight(),
    secondaryContainer = CloudAttributeTable.secondaryContainerLight(),
    onSecondaryContainer = CloudAttributeTable.onSecondaryContainerLight(),
    tertiary = CloudAttributeTable.tertiaryLight(),
    onTertiary = CloudAttributeTable.onTertiaryLight(),
    tertiaryContainer = CloudAttributeTable.tertiaryContainerLight(),
    onTertiaryContainer = CloudAttributeTable.onTertiaryContainerLight(),
    background = CloudAttributeTable.backgroundLight(),
    onBackground = CloudAttributeTable.onBackgroundLight(),
    surface = CloudAttributeTable.surfaceLight(),
    onSurface = CloudAttributeTable.onSurfaceLight(),
    surfaceVariant = CloudAttributeTable.surfaceVariantLight(),
    onSurfaceVariant = CloudAttributeTable.onSurfaceVariantLight(),
    surfaceTint = CloudAttributeTable.surfaceTintLight(),
    inverseSurface = CloudAttributeTable.inverseSurfaceLight(),
    inverseOnSurface = CloudAttributeTable.inverseOnSurfaceLight(),
    error = CloudAttributeTable.errorLight(),
    onError = CloudAttributeTable.onErrorLight(),
    errorContainer = CloudAttributeTable.errorContainerLight(),
    onErrorContainer = CloudAttributeTable.onErrorContainerLight(),
    outline = CloudAttributeTable.outlineLight(),
    outlineVariant = CloudAttributeTable.outlineVariantLight(),
    scrim = CloudAttributeTable.scrimLight(),
)

/**
 * Mirrors LightColorScheme role for role, using the Dark getters. Roles not passed keep
 * darkColorScheme defaults.
 */
val DarkColorScheme = darkColorScheme(
    primary = CloudAttributeTable.primaryDark(),
    onPrimary = CloudAttributeTable.onPrimaryDark(),
    primaryContainer = CloudAttributeTable.primaryContainerDark(),
    onPrimaryContainer = CloudAttributeTable.onPrimaryContainerDark(),
    inversePrimary = CloudAttributeTable.inversePrimaryDark(),
    secondary = CloudAttributeTable.secondaryDark(),
    onSecondary = CloudAttributeTable.onSecondaryDark(),
    secondaryContainer = CloudAttributeTable.secondaryContainerDark(),
    onSecondaryContainer = CloudAttributeTable.onSecondaryContainerDark(),
    tertiary = CloudAttributeTable.tertiaryDark(),
    onTertiary = CloudAttributeTable.onTertiaryDark(),
    tertiaryContainer = CloudAttributeTable.tertiaryContainerDark(),
    onTertiaryContainer = CloudAttributeTable.onTertiaryContainerDark(),
    background = CloudAttributeTable.backgroundDark(),
    onBackground = CloudAttributeTable.onBackgroundDark(),
    surface = CloudAttributeTable.surfaceDark(),
    onSurface = CloudAttributeTable.onSurfaceDark(),
    surfaceVariant = CloudAttributeTable.surfaceVariantDark(),
    onSurfaceVariant = CloudAttributeTable.onSurfaceVariantDark(),
    surfaceTint = CloudAttributeTable.surfaceTintDark(),
    inverseSurface = CloudAttributeTable.inverseSurfaceDark(),
    inverseOnSurface = CloudAttributeTable.inverseOnSurfaceDark(),
    error = CloudAttributeTable.errorDark(),
    onError = CloudAttributeTable.onErrorDark(),
    errorContainer = CloudAttributeTable.errorContainerDark(),
    onErrorContainer = CloudAttributeTable.onErrorContainerDark(),
    outline = CloudAttributeTable.outlineDark(),
    outlineVariant = CloudAttributeTable.outlineVariantDark(),
    scrim = CloudAttributeTable.scrimDark(),
)

/**
 * Only five styles are set, and the rest keep the Typography defaults. Line heights run about 1.3
 * to 1.6 times the font size; for example, bodyLarge is 24 sp over 16 sp, or 1.5.
 */
val AppTypography = Typography(
    headlineSmall = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 32.sp,
        letterSpacing = 0.sp
    )
    ,
    titleLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 18.sp,
        lineHeight = 28.sp,
        letterSpacing = 0.sp
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.15.sp
    ),
    bodyMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.25.sp
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.5.sp
    )
)

/**
 * Wraps content so that composables inside it read these colors and styles from MaterialTheme.
 */
@Composable
fun XworksTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // false picks the light scheme and true picks the dark one. A caller can pass darkTheme to
    // override the system setting.
    val colorScheme = if (!darkTheme) LightColorScheme else DarkColorScheme
    MaterialTheme(
        colorScheme = colorScheme,
        typography = AppTypography,
        content = content
    )
}
