/*
 * Holds fixed pieces of Compose UI (placeholders, icons, button labels, list items and badges) as
 * read-only composable lambdas in a singleton, so a screen passes the same instances into
 * component slots instead of building new ones. Each lambda's type matches the slot it fills:
 * plain slots, RowScope for button content and LazyItemScope for lazy list items.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The hoisted lambdas of AudioScreen.kt (named apart from the compiler's own
 * ComposableSingletons$AudioScreenKt class, which compiling AudioScreen.kt generates).
 * Each lambda captures no state, so one instance is created once and reused on every
 * recomposition. A lambda that needs a local value cannot be moved here.
 */
object ComposableSingletons {
    /**
     * The object is public, but the vals are internal, so only code in the same module can reach
     * them.
     */
    object AudioScreenLambdas {
        internal val urlPlaceholder: @Composable () -> Unit = {
            Text(text = "https://…", fontSize = 14.sp)
        }

        /**
         * The tint is read from MaterialTheme each time the lambda runs, so one shared instance
         * still follows the current color scheme. The null description marks the icon as
         * decorative.
         */
        internal val urlLeadingIcon: @Composable () -> Unit = {
            Icon(PlayXIcons.Link, null, tint = MaterialTheme.colorScheme.primary)
        }

        internal val singleVideoButtonContent: @Composable RowScope.() -> Unit = {
            Text(text = "Só este vídeo", fontSize = 12.sp)
        }

        /**
         * RowScope content is laid out in a row, giving the 16dp icon, a 4dp gap and then the
         * label from left to right.
         */
        internal val cancelAllButtonContent: @Composable RowScope.() -> Unit = {
            Icon(PlayXIcons.Close, null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text(text = "Cancelar todos", fontSize = 12.sp)
        }

        /**
         * The LazyItemScope receiver lets this be passed straight to a lazy list item when the
         * queue has no entries.
         */
        internal val emptyQueueItem: @Composable LazyItemScope.() -> Unit = {
            EmptyCard(PlayXIcons.Queue, "Fila vazia")
        }

        /**
         * The background comes before the padding, so the gradient also fills the padded edges.
         * The 60dp minimum height includes 14dp of padding above and below, which leaves at least
         * 32dp for the text.
         */
        internal val supportPhoneBox: @Composable () -> Unit = {
            Box(
                modifier = Modifier
                    .background(ActionGradient)
                    .heightIn(min = 60.dp)
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "(55) 5550-0100",
                    color = ActionContentColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp
                )
            }
        }

        /**
         * This has the same type as retryVipBadge and draws the same badge, but it is a separate
         * instance.
         */
        internal val selectAllVipBadge: @Composable () -> Unit = {
            VipBadge()
        }

        internal val changeDestinationButtonContent: @Composable RowScope.() -> Unit = {
            Text("Alterar", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        internal val chooseFolderText: @Composable () -> Unit = {
            Text("Escolher pasta")
        }

        internal val useDefaultFolderText: @Composable () -> Unit = {
            Text("Usar Downloads/PlayX")
        }

        /**
         * The fixed 42dp box centers the icon. Its white tint is hard-coded and does not follow
         * the theme.
         */
        internal val playButtonContent: @Composable () -> Unit = {
            Box(modifier = Modifier.size(42.dp), contentAlignment = Alignment.Center) {
                Icon(PlayXIcons.Play, null, tint = Color.White)
            }
        }

        /**
         * Icon-only buttons pass a content description so accessibility services have a label to
         * read.
         */
        internal val cancelDownloadIcon: @Composable () -> Unit = {
            Icon(PlayXIcons.Close, "Cancelar download", Modifier.size(20.dp))
        }

        internal val downloadOptionsIcon: @Composable () -> Unit = {
            Icon(PlayXIcons.More, "Opções do download", Modifier.size(20.dp))
        }

        internal val retryVipBadge: @Composable () -> Unit = {
            VipBadge()
        }

        internal val retryText: @Composable () -> Unit = {
            Text("Tentar novamente")
        }

        internal val detailsText: @Composable () -> Unit = {
            Text("Detalhes")
        }

        internal val removeFromQueueText: @Composable () -> Unit = {
            Text("Remover da fila")
        }

        /**
         * The RowScope receiver is the only difference from the other badge lambdas, and it lets
         * this one fill Row-typed slots.
         */
        internal val rowVipBadge: @Composable RowScope.() -> Unit = {
            VipBadge()
        }

        /**
         * Renders nothing, for a slot that must be filled but should draw no divider.
         */
        internal val noDivider: @Composable () -> Unit = {}

        /**
         * VERSION_NAME is a build-time constant, so reading it here captures no state.
         */
        internal val versionItem: @Composable LazyItemScope.() -> Unit = {
            SmallMetadata("Versão ${BuildConfig.VERSION_NAME}")
        }

        internal val chooseWallpaperText: @Composable () -> Unit = {
            Text("Escolher tela")
        }

        internal val lockScreenOnlyText: @Composable () -> Unit = {
            Text("Só na tela de bloqueio")
        }

        internal val disableWallpaperText: @Composable () -> Unit = {
            Text("Desativar")
        }

        internal val dismissMessageIcon: @Composable () -> Unit = {
            Icon(PlayXIcons.Close, "Dispensar aviso", Modifier.size(18.dp))
        }
    }
}
