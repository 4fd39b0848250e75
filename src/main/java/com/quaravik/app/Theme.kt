/*
 * Defines the app's look: light and dark Material 3 color schemes, corner shapes, a typography
 * set, and a second palette of status accents that Material has no slots for. The accent palette
 * is chosen at composition time from the luminance of the active scheme's background, not from the
 * system setting. A screen tinted with spruceAccents therefore follows whichever scheme the theme
 * was given. The file also has small aliases for the current scheme, a grey ink and three outlined
 * icons.
 */
package com.quaravik.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Spruce theme: pine-green primary, leaf / ochre / coral status accents.
val spruceLight: ColorScheme = lightColorScheme(
    primary = Color(0xFF1F5C45), onPrimary = Color.White,
    primaryContainer = Color(0xFFD3EEDF), onPrimaryContainer = Color(0xFF0B2E20), secondary = Color(0xFF4D6A5B),
    tertiary = Color(0xFFA87A1E), error = Color(0xFFC4402B),
    background = Color(0xFFF3F5F1), onBackground = Color(0xFF17211C), surface = Color(0xFFFBFCFA), onSurface = Color(0xFF17211C),
    surfaceVariant = Color(0xFFE6ECE7), onSurfaceVariant = Color(0xFF5B6A62), outline = Color(0xFFC2CCC5),
    surfaceContainerHigh = Color(0xFFECF1ED), surfaceContainer = Color(0xFFEEF2EF),
    secondaryContainer = Color(0xFFD3EEDF), onSecondaryContainer = Color(0xFF0B2E20),
)
/**
 * Dark counterpart of spruceLight. It leaves secondary unset, so that slot keeps darkColorScheme's
 * default.
 */
val spruceDark: ColorScheme = darkColorScheme(
    primary = Color(0xFF8DD3AF), onPrimary = Color(0xFF0A2B1D),
    primaryContainer = Color(0xFF23503E), onPrimaryContainer = Color(0xFFCDEEDC), tertiary = Color(0xFFE4B34A),
    error = Color(0xFFFF8A73), background = Color(0xFF111915), onBackground = Color(0xFFE3EAE5),
    surface = Color(0xFF1B2822), onSurface = Color(0xFFE3EAE5), surfaceVariant = Color(0xFF27352E),
    onSurfaceVariant = Color(0xFFA8B7AE), outline = Color(0xFF3E4D45), surfaceContainerHigh = Color(0xFF22302A),
    surfaceContainer = Color(0xFF1E2B25), secondaryContainer = Color(0xFF23503E), onSecondaryContainer = Color(0xFFCDEEDC),
)

/**
 * Corner radii grow with each Material size step, from 8 dp to 28 dp.
 */
val GuardianShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp), small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp), large = RoundedCornerShape(20.dp), extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Starts from Material's default Typography and changes only the medium and small headlines
 * (serif, medium weight) and the large and medium titles (semibold). Every other style stays at
 * its default.
 */
val appTypography = Typography().run {
    copy(
        headlineMedium = headlineMedium.copy(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium),
        headlineSmall = headlineSmall.copy(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium),
        titleLarge = titleLarge.copy(fontWeight = FontWeight.SemiBold), titleMedium = titleMedium.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * A thin wrapper around the foundation call, so callers use one name.
 */
@Composable
fun isSystemInDark(): Boolean = isSystemInDarkTheme()

/**
 * Three accent families, each as a strong color, a soft fill meant for backgrounds, and an ink for
 * content drawn on that fill, plus faint and danger. Immutable tells Compose that an instance
 * never changes, which lets it skip recomposing readers.
 */
@Immutable
data class SpruceAccents(
    val leaf: Color, val leafSoft: Color, val leafInk: Color,
    val ochre: Color, val ochreSoft: Color, val ochreInk: Color,
    val coral: Color, val coralSoft: Color, val coralInk: Color,
    val faint: Color, val danger: Color,
)

/**
 * The arguments are positional and must follow the constructor's field order: leaf, ochre and
 * coral triples, then faint and danger. Faint here equals HgInk3, and danger equals spruceLight's
 * error.
 */
private val lightAccents = SpruceAccents(
    Color(0xFF3FA672), Color(0xFFE3F3EA), Color(0xFF1E6B45), Color(0xFFE4B34A), Color(0xFFFBF1DB), Color(0xFF8A6414),
    Color(0xFFD9553C), Color(0xFFFBE4DF), Color(0xFFA53A26), Color(0xFF8C9A92), Color(0xFFC4402B),
)
/**
 * Same order as lightAccents, with soft fills darkened and inks lightened to suit a dark
 * background.
 */
private val darkAccents = SpruceAccents(
    Color(0xFF4FBF86), Color(0xFF1E3A2C), Color(0xFF9ADBB8), Color(0xFFE4B34A), Color(0xFF3B3120), Color(0xFFF2D08A),
    Color(0xFFE06A52), Color(0xFF45261F), Color(0xFFFFA892), Color(0xFF7F8E86), Color(0xFFFF8A73),
)

/** The accent set that matches the current scheme's background. */
@Composable
@ReadOnlyComposable
fun spruceAccents(): SpruceAccents =
    if (MaterialTheme.colorScheme.background.luminance() < .5f) darkAccents else lightAccents

// Third-level ink: faint grey for chevrons and section labels.
val HgInk3 = Color(0xFF8C9A92)
/**
 * Another name for the same color value.
 */
val Soft = HgInk3

/**
 * ReadOnlyComposable getter, so reading it adds no group of its own to the composition.
 */
val themeColors: ColorScheme
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme

/**
 * Short names for the three outlined icons used as status glyphs.
 */
object Ic {
    val Check: ImageVector = Icons.Outlined.Check
    val Power: ImageVector = Icons.Outlined.PowerSettingsNew
    val Block: ImageVector = Icons.Outlined.Block
}
