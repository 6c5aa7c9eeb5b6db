package br.com.velvidor.audiomp3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tappable field that shows the current library category with its icon and a chevron. It only
 * opens the picker through onClick; it never changes selected itself.
 */
@Composable
fun LibraryViewSelector(
    selected: Int,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    val accent = MaterialTheme.colorScheme.primary
    Surface(
        onClick = onClick,
        modifier = modifier.testTag("libraryCategorySelector"),
        enabled = enabled,
        shape = playXCorner,
        color = MaterialTheme.colorScheme.surface,
        border = themeControlBorder
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .background(themeControlGradient)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(36.dp),
                shape = playXCorner,
                color = accent.copy(alpha = 0.10f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The icon is decorative; the category name beside it carries the meaning.
                    Icon(
                        musicViewIcon(selected),
                        contentDescription = null,
                        tint = accent,
                        modifier = Modifier.size(19.dp)
                    )
                }
            }
            // weight(1f) gives the labels all the width left over, so the chevron always stays at
            // the end of the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "BIBLIOTECA",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp
                )
                // selected must be a valid index into musicViews; an out-of-range value throws
                // here and in musicViewIcon above. Long names are cut to one line with an
                // ellipsis.
                Text(
                    text = musicViews[selected],
                    modifier = Modifier.padding(top = 2.dp),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Icon(
                PlayXIcons.chevronDown,
                contentDescription = "Escolher categoria",
                tint = accent,
                modifier = Modifier.size(17.dp)
            )
        }
    }
}

@Composable
fun LibraryViewsDialog(
    selected: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    MusicGradientPanel(
        title = "Sua biblioteca",
        subtitle = "Escolha uma categoria",
        onClose = onDismiss,
        closeLabel = "Fechar categorias"
    ) {
        // With fill = false, the list takes no more height than its content, but never more than
        // the panel has left; verticalScroll shows the rest.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(4.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The icons and test tags come from the same indices as musicViews, so item i
                // always gets icon i and the tag "library-category-i".
                ChoiceGroup(
                    options = musicViews,
                    selected = selected,
                    onSelect = onSelect,
                    columns = 2,
                    labelModifier = { index: Int -> Modifier.testTag("library-category-$index") },
                    icons = musicViews.indices.map(::musicViewIcon),
                    itemSpacing = 0.dp,
                    containerColor = Color.Transparent
                )
            }
        }
    }
}
