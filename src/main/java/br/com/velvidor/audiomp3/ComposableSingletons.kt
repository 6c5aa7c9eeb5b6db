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
    object AudioScreenLambdas {
        internal val lambda1820654075: @Composable () -> Unit = @Composable {
            Text(text = "https://…", fontSize = 14.sp)
        }

        internal val lambda1224656358: @Composable () -> Unit = @Composable {
            Icon(PlayXIcons.Link, null, tint = MaterialTheme.colorScheme.primary)
        }

        /**
         * The RowScope receiver lets this be passed to a row-scoped content slot, such as a
         * button's content.
         */
        internal val lambda1654156505: @Composable RowScope.() -> Unit = @Composable {
            Text(text = "Só este vídeo", fontSize = 12.sp)
        }

        /**
         * The 4.dp spacer keeps the 16.dp icon from touching the label.
         */
        internal val lambda149511083: @Composable RowScope.() -> Unit = @Composable {
            Icon(PlayXIcons.Close, null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text(text = "Cancelar todos", fontSize = 12.sp)
        }

        /**
         * The LazyItemScope receiver fits it as one lazy-list item shown when the queue is empty.
         */
        internal val lambda1272841972: @Composable LazyItemScope.() -> Unit = @Composable {
            EmptyCard(PlayXIcons.Queue, "Fila vazia")
        }

        /**
         * Background comes before padding, so the gradient also fills the padded area. heightIn
         * sets only a floor of 60.dp, and the box grows taller when the text wraps.
         */
        internal val lambda34683134: @Composable () -> Unit = @Composable {
            Box(
                modifier = Modifier
                    .background(ActionGradient)
                    .heightIn(min = 60.dp)
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                // The fixed lineHeight keeps the spacing between wrapped lines even inside the
                // gradient.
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

        internal val lambda624433088: @Composable () -> Unit = @Composable {
            VipBadge()
        }

        internal val lambda1784097509: @Composable RowScope.() -> Unit = @Composable {
            Text("Alterar", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        internal val lambda684730749: @Composable () -> Unit = @Composable {
            Text("Escolher pasta")
        }

        internal val lambda896013466: @Composable () -> Unit = @Composable {
            Text("Usar Downloads/PlayX")
        }

        /**
         * The 42.dp box fixes the size and centers the icon whatever the icon's own size is.
         */
        internal val lambda88393762: @Composable () -> Unit = @Composable {
            Box(modifier = Modifier.size(42.dp), contentAlignment = Alignment.Center) {
                Icon(PlayXIcons.Play, null, tint = Color.White)
            }
        }

        internal val lambda985302428: @Composable () -> Unit = @Composable {
            // Icon-only actions carry a content description so screen readers can announce them.
            // Decorative icons pass null.
            Icon(PlayXIcons.Close, "Cancelar download", Modifier.size(20.dp))
        }

        internal val lambda627895309: @Composable () -> Unit = @Composable {
            Icon(PlayXIcons.More, "Opções do download", Modifier.size(20.dp))
        }

        internal val lambda2062220608: @Composable () -> Unit = @Composable {
            VipBadge()
        }

        internal val lambda214687602: @Composable () -> Unit = @Composable {
            Text("Tentar novamente")
        }

        internal val lambda1446850505: @Composable () -> Unit = @Composable {
            Text("Detalhes")
        }

        internal val lambda1511522377: @Composable () -> Unit = @Composable {
            Text("Remover da fila")
        }

        internal val lambda138369571: @Composable RowScope.() -> Unit = @Composable {
            VipBadge()
        }

        /**
         * Renders nothing but still fills a required composable parameter.
         */
        internal val lambda643321379: @Composable () -> Unit = @Composable {}

        internal val lambda316816999: @Composable LazyItemScope.() -> Unit = @Composable {
            SmallMetadata("Versão ${BuildConfig.VERSION_NAME}")
        }

        internal val lambda2039755277: @Composable () -> Unit = @Composable {
            Text("Escolher tela")
        }

        internal val lambda25011154: @Composable () -> Unit = @Composable {
            Text("Só na tela de bloqueio")
        }

        internal val lambda999100810: @Composable () -> Unit = @Composable {
            Text("Desativar")
        }

        internal val lambda1349168783: @Composable () -> Unit = @Composable {
            Icon(PlayXIcons.Close, "Dispensar aviso", Modifier.size(18.dp))
        }
    }
}
