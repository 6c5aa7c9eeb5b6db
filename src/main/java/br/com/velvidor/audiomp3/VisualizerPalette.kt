/*
 * Defines a fixed set of named color families for a visualizer, each with a display label, a
 * description and a color list, plus helpers that sample and adjust those lists. The THEME family
 * is special: resolve swaps its middle color for a caller-supplied primary color, and themeColors
 * reports null for it so callers follow the app theme instead. paletteColor treats any list as a
 * closed loop and blends between neighbouring entries. visualizerColorsForBackground passes each
 * color through readableThemeAccent only when the background luminance is above 0.5, and returns
 * the list unchanged otherwise.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlin.math.floor

/** Named color families. */
enum class VisualizerPalette(val label: String, val description: String, val colors: List<Color>) {
    /**
     * Only the first and last entries here reach callers through resolve, because the middle slot
     * is replaced by the primary color.
     */
    THEME(
        "Do aplicativo",
        "O violeta original",
        listOf(Color(0xFF7354EC), Color(0xFFA991FF), Color(0xFFC5ADFF))
    ),
    /**
     * Eleven entries, so one full turn of paletteColor's position passes through eleven blend
     * segments.
     */
    RGB(
        "RGB",
        "Espectro multicolorido",
        listOf(
            Color(0xFFFF4D5F), Color(0xFFFF942E), Color(0xFFFFCC33),
            Color(0xFFA4E635), Color(0xFF2EDB78), Color(0xFF21D5BB),
            Color(0xFF27D9F4), Color(0xFF3988FF), Color(0xFF8156FF),
            Color(0xFFD64BEB), Color(0xFFFF5CAF)
        )
    ),
    GRADIENT(
        "Degradê",
        "Roxo e rosa",
        listOf(Color(0xFF8058F8), Color(0xFFED78CA), Color(0xFF55C7F7), Color(0xFF8AABFF))
    ),
    ABYSSAL(
        "Abissal",
        "Profundezas luminosas",
        listOf(Color(0xFF2659E8), Color(0xFF18BFFF), Color(0xFF16E5BC), Color(0xFFA5FFCB))
    ),
    SUNSET(
        "Pôr do sol",
        "Calor em movimento",
        listOf(Color(0xFFFF7767), Color(0xFFFFB54D), Color(0xFFF85EA8), Color(0xFF9A6DFF))
    ),
    POLAR(
        "Aurora polar",
        "Luz do extremo norte",
        listOf(Color(0xFF32D79A), Color(0xFF57E5EE), Color(0xFF8CB9FF), Color(0xFFC497FF))
    ),
    NEON(
        "Neon noturno",
        "Cidade depois da meia-noite",
        listOf(Color(0xFF387CFF), Color(0xFF32D3FF), Color(0xFFF044D8), Color(0xFF9E55FF))
    ),
    AMBER(
        "Âmbar",
        "Cobre e dourado",
        listOf(Color(0xFFED8852), Color(0xFFFFD279), Color(0xFFFFAA47), Color(0xFFC74D83))
    ),
    PEARL(
        "Pérola",
        "Reflexos suaves",
        listOf(Color(0xFFEEE7FF), Color(0xFFB7A6E8), Color(0xFFA6DCFF), Color(0xFFF9EEDE))
    ),
    TROPICAL(
        "Tropical",
        "Turquesa, lima e sol",
        listOf(Color(0xFF00C9A7), Color(0xFFD1EF45), Color(0xFFFFCA54), Color(0xFF22D3D0))
    ),
    CHERRY(
        "Cerejeira",
        "Rosa flor e vinho",
        listOf(Color(0xFFF472B6), Color(0xFFB83B75), Color(0xFFFFBED8), Color(0xFFEF5B86))
    ),
    JADE(
        "Jardim de jade",
        "Verdes de uma floresta viva",
        listOf(Color(0xFF34D399), Color(0xFF0D9488), Color(0xFFB9ED8F), Color(0xFF63D9B5))
    ),
    SYNTHWAVE(
        "Fita cassete",
        "Magenta e azul dos anos 80",
        listOf(Color(0xFFFA4ED0), Color(0xFF635BFF), Color(0xFF32E0EF), Color(0xFFFF9E64))
    ),
    GLACIER(
        "Geleira",
        "Azul gelo e prata",
        listOf(Color(0xFF73D9F4), Color(0xFFD3F5FF), Color(0xFF5887DF), Color(0xFFADEAE6))
    ),
    TERRACOTTA(
        "Terracota",
        "Argila, areia e cobre",
        listOf(Color(0xFFD97B58), Color(0xFFF1C38E), Color(0xFFB65350), Color(0xFFFFDAAB))
    ),
    LAVENDER(
        "Lavanda",
        "Lilás com um toque de menta",
        listOf(Color(0xFFB89AF4), Color(0xFF8FDAC8), Color(0xFFE1C8FF), Color(0xFF8C8FE8))
    ),
    RUBY(
        "Rubi elétrico",
        "Vermelho, cereja e brasa",
        listOf(Color(0xFFFF4163), Color(0xFFB62C60), Color(0xFFFF995C), Color(0xFFFF7895))
    ),
    GALAXY(
        "Galáxia",
        "Índigo, violeta e luz estelar",
        listOf(Color(0xFF6675F5), Color(0xFFC15CDE), Color(0xFF4DDCE5), Color(0xFFE5BAFF))
    ),
    LEMONADE(
        "Limonada",
        "Limão fresco e verde água",
        listOf(Color(0xFFD5ED46), Color(0xFF4ED9BB), Color(0xFFFFE988), Color(0xFF94E782))
    ),
    COFFEE(
        "Café cremoso",
        "Caramelo com baunilha",
        listOf(Color(0xFFC38B67), Color(0xFFF0D3AB), Color(0xFF946B61), Color(0xFFFFE7C8))
    ),
    CARNIVAL(
        "Carnaval",
        "Rosa, azul e amarelo vibrantes",
        listOf(Color(0xFFFF6343), Color(0xFF35C8F6), Color(0xFFFFD54A), Color(0xFF9B65ED))
    );

    /** Only the app-theme family follows the player color. */
    fun resolve(primary: Color): List<Color> =
        if (this == THEME) listOf(colors[0], primary, colors[2]) else colors

    /** The palette's own colors, or null when the app theme must be followed. */
    val themeColors: List<Color>?
        get() = if (this == THEME) null else colors
}

/**
 * Requires a non-empty list. Only the fractional part of position matters, so 1.3 and 0.3 give the
 * same color. With four colors, 0.3 scales to 1.2 and blends colors[1] toward colors[2] by 0.2. A
 * negative value such as -0.25 wraps to 0.75, which scales to exactly 3.0 and gives colors[3].
 */
fun paletteColor(colors: List<Color>, position: Float): Color {
    val value = position - floor(position)
    val scaled = value * colors.size
    // Keeps the index in range if float rounding makes value * size reach size when value is just
    // under 1.
    val index = scaled.toInt().coerceAtMost(colors.lastIndex)
    // The modulo blends the last color back into the first, so the loop has no seam.
    return lerp(colors[index], colors[(index + 1) % colors.size], scaled - index)
}

/** Keeps every color readable when the background is light. */
fun visualizerColorsForBackground(colors: List<Color>, background: Color): List<Color> =
    if (background.luminance() > 0.5f) colors.map { readableThemeAccent(it, background, 3f) } else colors
