/*
 * Builds a fixed set of 24×24 vector icons from SVG path strings and exposes each one as a
 * read-only property of a singleton. Each property calls one of three private builders. icon fills
 * the parsed path in black with no stroke, line strokes it 2 units wide with round caps and joins
 * and no fill, and playerLine does the same at 1.6 units. All three map a 24×24 viewport onto
 * 24dp, so path units equal dp at the default size. Every vector is built while the object
 * initializes, so if parsing one path throws, the first access to any icon fails, not just the
 * broken one.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Ícones vetoriais 24×24 montados a partir de paths SVG. Cada [ImageVector]
 * é montado uma única vez, na inicialização do objeto. */
object PlayXIcons {

    /**
     * Each "h.01" is a 0.01-unit segment. With the 2-unit round-capped stroke from line, it
     * renders as a dot about 2 units across, giving six dots at x 9 and 15 and y 5, 12 and 19.
     */
    val Grip = line("Grip", "M9 5h.01M15 5h.01M9 12h.01M15 12h.01M9 19h.01M15 19h.01")
    val Crown = line(
        "Crown",
        "M3 7l4 4 5-7 5 7 4-4-2 12H5L3 7Z",
    )
    val Mail = line(
        "Mail",
        "M4 4h16a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2ZM2 6l10 7L22 6",
    )
    /**
     * The first argument only becomes the ImageVector's name and need not match the property, as
     * "Leaf" here shows.
     */
    val Eco = line(
        "Leaf",
        "M20 4c-8-1-15 2-15 9a6 6 0 0 0 6 6c7 0 10-7 9-15ZM4 21l11-11M8 17v-5M8 17h5",
    )
    /**
     * Favorite and FavoriteFilled share the same path string, so the stroked outline and the
     * filled shape cover the same area and can be swapped without shifting. Keep both strings
     * identical when editing.
     */
    val Favorite = line(
        "Heart",
        "M20.8 4.6a5.5 5.5 0 0 0-7.8 0L12 5.7l-1.1-1.1a5.5 5.5 0 0 0-7.8 7.8L12 21l8.8-8.6a5.5 5.5 0 0 0 0-7.8Z",
    )
    val FavoriteFilled = icon(
        "HeartFilled",
        "M20.8 4.6a5.5 5.5 0 0 0-7.8 0L12 5.7l-1.1-1.1a5.5 5.5 0 0 0-7.8 7.8L12 21l8.8-8.6a5.5 5.5 0 0 0 0-7.8Z",
    )
    val Shuffle = line(
        "Shuffle",
        "M18 14l4 4-4 4M18 2l4 4-4 4M2 18h2.5a6 6 0 0 0 5-2.7l5-7.6A6 6 0 0 1 19.5 5H22M2 6h2.5a6 6 0 0 1 5 2.7M14.5 15.3a6 6 0 0 0 5 2.7H22",
    )
    val Playlist = line(
        "ListMusic",
        "M3 5h12M3 9h12M3 13h8M3 17h8M16 17a3 3 0 1 0 3 3V9l3-1",
    )
    /**
     * The small circle is drawn as two half arcs ("a1 1 0 1 1-2 0" and back) because an SVG arc
     * whose end point equals its start point draws nothing.
     */
    val Speed = line(
        "Gauge",
        "M4.9 19a9 9 0 1 1 14.2 0M12 4v2M5 11h2M17 11h2M12 14l4-5M13 15a1 1 0 1 1-2 0 1 1 0 0 1 2 0Z",
    )
    val FloatingPlayer = line(
        "PanelsTopLeft",
        "M3 3h18v18H3ZM3 8h18M12 12h7v6h-7Z",
    )
    val AllMedia = line(
        "LayoutGrid",
        "M3 3h7v7H3ZM14 3h7v7h-7ZM3 14h7v7H3ZM14 14h7v7h-7Z",
    )
    val Equalizer = line(
        "MicAudioLines",
        "M10 3v2.341M12 17v4M14 5v.341M18 5v13M2 10v3M22 10v3M6 6v11M9 21h6M12 9a2 2 0 0 1 2 2v4a2 2 0 0 1-4 0v-4a2 2 0 0 1 2-2Z",
    )
    /**
     * The arrowhead starts at x=1. A 2-unit stroke with round caps reaches 1 unit past that, to
     * x=0, the viewport's left edge, so anything further left would be clipped.
     */
    val Sort = line(
        "ArrowDownWideNarrow",
        "M4 3v18M1 18l3 3 3-3M10 5h12M10 10h9M10 15h6M10 20h3",
    )
    val ChevronRight = line("ChevronRight", "M9 5l7 7-7 7")
    val ChevronLeft = line("ChevronLeft", "M15 5l-7 7 7 7")
    val Album = line(
        "Disc3",
        "M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0ZM14 12a2 2 0 1 1-4 0 2 2 0 0 1 4 0ZM7 12a5 5 0 0 1 5-5M17 12a5 5 0 0 1-5 5",
    )
    val Add = line("Plus", "M12 5v14M5 12h14")
    val ArrowUp = line("ArrowUp", "M12 20V4M5 11l7-7 7 7")
    val ArrowDown = line("ArrowDown", "M12 4v16M5 13l7 7 7-7")
    /**
     * Some paths separate numbers with commas and others with spaces. The parser accepts both, so
     * the two styles can be mixed.
     */
    val Download = line("Download", "M12,3V15M7,10L12,15L17,10M5,21H19")

    val Queue = line(
        "SquareStack",
        "M4 10c-1.1 0-2-.9-2-2V4c0-1.1.9-2 2-2h4c1.1 0 2 .9 2 2M10 16c-1.1 0-2-.9-2-2v-4c0-1.1.9-2 2-2h4c1.1 0 2 .9 2 2M16 14h4a2 2 0 0 1 2 2v4a2 2 0 0 1-2 2h-4a2 2 0 0 1-2-2v-4a2 2 0 0 1 2-2Z",
    )
    val Library = line(
        "Library",
        "M4,4V20M9,4V20M14,4L18,20M18,4L20,12",
    )
    /**
     * The trailing "M15 12a3 3 0 1 1-6 0a3 3 0 1 1 6 0" draws the centre circle as two half arcs,
     * for the same reason as in Speed.
     */
    val Settings = line(
        "Settings",
        "M9.671 4.136a2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1-2.33 4.033 2.34 2.34 0 0 0-3.319 1.915 2.34 2.34 0 0 1-4.659 0 2.34 2.34 0 0 0-3.32-1.915 2.34 2.34 0 0 1-2.33-4.033 2.34 2.34 0 0 0 0-3.831A2.34 2.34 0 0 1 6.35 6.051a2.34 2.34 0 0 0 3.319-1.915M15 12a3 3 0 1 1-6 0a3 3 0 1 1 6 0",
    )
    val Folder = line(
        "Folder",
        "M3,7H9L11,9H21V19A2,2 0,0 1,19,21H5A2,2 0,0 1,3,19ZM3,7V5A2,2 0,0 1,5,3H9L11,5",
    )
    /**
     * Search is filled, not stroked. The outer outline and the inner circle are separate subpaths
     * drawn with opposite sweep flags (0 and 1). Under the builder's default nonzero fill rule,
     * this makes the inner circle a hole, so the lens shows as a ring.
     */
    val Search = icon(
        "Search",
        "M10,2a8,8 0,1 0,4.9,14.3L21,22l1.4,-1.4l-6.1,-5.7A8,8 0,0 0,10,2M10,4a6,6 0,1 1,0,12a6,6 0,1 1,0,-12",
    )
    val Play = icon("Play", "M8,4l13,8l-13,8z")
    val Pause = icon("Pause", "M6,4h4v16H6zM14,4h4v16h-4z")
    /**
     * Close is a single closed outline of an X that gets filled. Passing the same path to line
     * would stroke only that contour and leave the bars hollow.
     */
    val Close = icon(
        "Close",
        "M6,4.6L12,10.6l6,-6l1.4,1.4l-6,6l6,6l-1.4,1.4l-6,-6l-6,6L4.6,18l6,-6l-6,-6z",
    )
    val Previous = icon("Previous", "M5,5h2v14H5zM19,5L8,12l11,7z")
    val Next = icon("Next", "M17,5h2v14h-2zM5,5l11,7l-11,7z")
    val Expand = icon(
        "Expand",
        "M3,3h7v2H5v5H3zM14,3h7v7h-2V5h-5zM3,14h2v5h5v2H3zM19,14h2v7h-7v-2h5z",
    )
    val Refresh = icon(
        "Refresh",
        "M12,4a8,8 0,1 0,7.7,10h-2.1A6,6 0,1 1,16,7.5L12,11h9V2l-3.5,3.5A8,8 0,0 0,12,4",
    )
    val Music = icon(
        "Music",
        "M10,3v12a4,4 0,1 0,2,3V7l7,-2v8a4,4 0,1 0,2,3V0z",
    )

    /**
     * A path that opens with lowercase "m" treats its first point as absolute under SVG rules, so
     * "m16 13" starts at (16, 13). Later lowercase commands are relative to the current point.
     */
    val Video = line(
        "Video",
        "m16 13 5.223 3.482a.5.5 0 0 0 .777-.416V7.87a.5.5 0 0 0-.752-.432L16 10.5M4 6h10a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2Z",
    )
    val AudioWaveform = line(
        "AudioWaveform",
        "M2 13a2 2 0 0 0 2-2V7a2 2 0 0 1 4 0v13a2 2 0 0 0 4 0V4a2 2 0 0 1 4 0v13a2 2 0 0 0 4 0v-4a2 2 0 0 1 2-2",
    )
    val Clapperboard = line(
        "Clapperboard",
        "m12.296 3.464 3.02 3.956M20.2 6 3 11l-.9-2.4c-.3-1.1.3-2.2 1.3-2.5l13.5-4c1.1-.3 2.2.3 2.5 1.3ZM3 11h18v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2Zm3.18-5.724 3.1 3.899",
    )
    val BrushCleaning = line(
        "BrushCleaning",
        "m16 22-1-4M19 14a1 1 0 0 0 1-1v-1a2 2 0 0 0-2-2h-3a1 1 0 0 1-1-1V4a2 2 0 0 0-4 0v5a1 1 0 0 1-1 1H6a2 2 0 0 0-2 2v1a1 1 0 0 0 1 1M19 14H5l-1.973 6.767A1 1 0 0 0 4 22h16a1 1 0 0 0 .973-1.233Zm-11 8 1-4",
    )
    val Phone = line(
        "Phone",
        "M13.832 16.568a1 1 0 0 0 1.213-.303l.355-.465A2 2 0 0 1 17 15h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2A18 18 0 0 1 2 4a2 2 0 0 1 2-2h3a2 2 0 0 1 2 2v3a2 2 0 0 1-.8 1.6l-.468.351a1 1 0 0 0-.292 1.233 14 14 0 0 0 6.392 6.384",
    )

    val Share = line(
        "Share2",
        "M21,5A3,3 0,1 1,15,5A3,3 0,1 1,21,5M9,12A3,3 0,1 1,3,12A3,3 0,1 1,9,12M21,19A3,3 0,1 1,15,19A3,3 0,1 1,21,19M8.59,13.51L15.42,17.49M15.41,6.51L8.59,10.49",
    )

    /**
     * Each of the three dots is a circle split into two half arcs, since a single arc back to its
     * own start point would be dropped.
     */
    val More = icon(
        "More",
        "M12,3a2,2 0,1 1,0,4a2,2 0,1 1,0,-4M12,10a2,2 0,1 1,0,4a2,2 0,1 1,0,-4M12,17a2,2 0,1 1,0,4a2,2 0,1 1,0,-4",
    )
    val Copy = icon(
        "Copy",
        "M8,2h13v16h-3v4H3V6h5zM10,4v2h8v10h1V4zM5,8v12h11V8z",
    )
    /**
     * Check is a filled polygon rather than a stroked polyline, so its thickness comes from the
     * outline's coordinates, not from a stroke width.
     */
    val Check = icon(
        "Check",
        "M3,12l5,5L21,4l1.4,1.4L8,19.8L1.6,13.4z",
    )

    val History = line(
        "History",
        "M3,12A9,9 0,1 0,6,5.3L3,8M3,3V8H8M12,7V12L15,14",
    )
    val Infinity = line(
        "Infinity",
        "M6 16c5 0 7-8 12-8a4 4 0 0 1 0 8c-5 0-7-8-12-8a4 4 0 1 0 0 8",
    )

    val Link = line(
        "Link",
        "M10,13A5,5 0,0 0,17.5,13.5L19.5,11.5A5,5 0,0 0,12.5,4.5L11.4,5.6M14,11A5,5 0,0 0,6.5,10.5L4.5,12.5A5,5 0,0 0,11.5,19.5L12.6,18.4",
    )

    /**
     * With round caps, each bar extends 1 unit past its ends, so the bar from y 4 to 20 covers
     * about 3 to 21.
     */
    val Wave = line("Wave", "M4,18V6M8,15V9M12,20V4M16,14V10M20,17V7")
    val Blend = line(
        "Blend",
        "M22,9A7,7 0,1 1,8,9A7,7 0,1 1,22,9ZM16,15A7,7 0,1 1,2,15A7,7 0,1 1,16,15Z",
    )
    val Sun = line(
        "Sun",
        "M16,12A4,4 0,1 1,8,12A4,4 0,1 1,16,12M12,2V4M12,20V22M4.9,4.9L6.3,6.3M17.7,17.7L19.1,19.1M2,12H4M20,12H22M4.9,19.1L6.3,17.7M17.7,6.3L19.1,4.9",
    )
    val Moon = line("Moon", "M21,13A9,9 0,1 1,11,3A7,7 0,0 0,21,13Z")
    val LayersArrowDown = line(
        "LayersArrowDown",
        "M12,7V22M2,12A1,1 0,0 0,2.58,12.91L7.673,15.226M22,12A1,1 0,0 1,21.41,12.92L16.333,15.228M8,10.37L2.6,7.91A1,1 0,0 1,2.6,6.079L11.17,2.179A2,2 0,0 1,12.83,2.18L21.42,6.09A1,1 0,0 1,21.42,7.921L16.028,10.371M9,19L12,22L15,19",
    )
    val ChevronDown = line("ChevronDown", "M6,9L12,15L18,9")
    val Photo = line(
        "Photo",
        "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2ZM3 17l5-5 4 4 4-5 5 6M10 8a1.5 1.5 0 1 1-3 0 1.5 1.5 0 0 1 3 0Z",
    )
    val Delete = line(
        "Delete",
        "M3,6H21M9,6V4A1,1 0,0 1,10,3H14A1,1 0,0 1,15,4V6M5,6L6,20A1,1 0,0 0,7,21H17A1,1 0,0 0,18,20L19,6M10,10V17M14,10V17",
    )

    // ── Player (traço mais fino, arredondado) ──
    val PlayerPlay = playerLine("PlayerPlay", "M7,4L20,12L7,20Z")
    val PlayerPause = playerLine("PlayerPause", "M8,4V20M16,4V20")
    /**
     * PlayerPlay, PlayerPrevious and PlayerNext close their triangles with Z but are only stroked.
     * They show as 1.6-unit outlines, unlike the filled Play, Previous and Next above.
     */
    val PlayerPrevious = playerLine("PlayerPrevious", "M5,4V20M19,4L8,12L19,20Z")
    val PlayerNext = playerLine("PlayerNext", "M19,4V20M5,4L16,12L5,20Z")
    val Repeat = playerLine("Repeat", "M17,2L21,6L17,10M21,6H7A4,4 0,0 0,3,10M7,22L3,18L7,14M3,18H17A4,4 0,0 0,21,14")
    /**
     * RepeatOne repeats the Repeat path verbatim and appends the strokes of the "1", so switching
     * between the two keeps the arrows in place. A change to the arrows in one must be copied to
     * the other.
     */
    val RepeatOne = playerLine(
        "RepeatOne",
        "M17,2L21,6L17,10M21,6H7A4,4 0,0 0,3,10M7,22L3,18L7,14M3,18H17A4,4 0,0 0,21,14M10,10L12,9V15M10,15H14",
    )

    /**
     * "H12.01" uses the same near-zero segment as Grip to draw the dot; Info below does the same.
     */
    val Warning = line(
        "Warning",
        "M10.3,3.9L1.8,18.1A2,2 0,0 0,3.5,21H20.5A2,2 0,0 0,22.2,18.1L13.7,3.9A2,2 0,0 0,10.3,3.9ZM12,9V13M12,17H12.01",
    )
    val Info = line(
        "Info",
        "M22,12A10,10 0,1 1,2,12A10,10 0,1 1,22,12ZM12,11V16M12,8H12.01",
    )
    val Developer = line(
        "Developer",
        "M8,6L2,12L8,18M16,6L22,12L16,18M14,3L10,21",
    )
    /**
     * "m-18-2" is relative. After "M13 19h8" the current point is (21, 19), so the lower check
     * starts at (3, 17) and the following pairs draw to (5, 19) and (9, 15).
     */
    val SelectAll = line(
        "ListChecks",
        "M13 5h8M13 12h8M13 19h8m-18-2 2 2 4-4M3 7l2 2 4-4",
    )
    /**
     * After "M16 19H3" the point is (3, 19). "m12.5-9.5" moves to (15.5, 9.5), "5 5" draws to
     * (20.5, 14.5), "m0-5" moves to (20.5, 9.5) and "-5 5" draws to (15.5, 14.5), crossing the two
     * strokes into an X.
     */
    val DeselectAll = line(
        "ListX",
        "M16 5H3M11 12H3M16 19H3m12.5-9.5 5 5m0-5-5 5",
    )
    /**
     * The arc in "M11 13a3 3 0 0 1 6 0" joins (11, 13) to (17, 13). Since those points are exactly
     * 6 apart, the radius-3 arc is a half circle.
     */
    val LinkedIn = line(
        "LinkedIn",
        "M4 3h16a1 1 0 0 1 1 1v16a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1ZM7 10v7M11 17v-7M11 13a3 3 0 0 1 6 0v4M7 7h.01",
    )

    /** Ícone preenchido em preto, sem traço. */
    private fun icon(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(
                pathData = PathParser().parsePathString(path).toNodes(),
                fill = SolidColor(Color.Black),
            ).build()

    /** Ícone só de traço (2px), pontas e junções arredondadas. */
    private fun line(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(
                pathData = PathParser().parsePathString(path).toNodes(),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            ).build()

    /** Como [line], mas com traço de 1.6px. */
    private fun playerLine(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(
                pathData = PathParser().parsePathString(path).toNodes(),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.6f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            ).build()
}
