package br.com.velvidor.audiomp3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value here is a content lambda that captures nothing, so one shared instance serves every
 * call site; editing one changes every place that refers to it.
 */
internal object `ComposableSingletons$MusicLibraryScreenKt` {
  /**
   * Only the icon is given, so the content description is the only label a screen reader can
   * announce for this action.
   */
  internal val `lambda$887527577`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Close,
      contentDescription = "Sair da seleção"
    )
  }

  internal val `lambda$1111543184`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Playlist,
      contentDescription = "Adicionar selecionados à playlist"
    )
  }

  internal val `lambda$1944473745`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Share,
      contentDescription = "Compartilhar selecionados"
    )
  }

  internal val `lambda$-546204791`: @Composable () -> Unit = {
    Text(
      text = "Buscar na biblioteca",
      fontSize = 14.sp
    )
  }

  /**
   * The search icon is decorative and tinted with the primary color. The placeholder text carries
   * the meaning.
   */
  internal val `lambda$539153034`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Search,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.primary
    )
  }

  internal val `lambda$940322239`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Close,
      contentDescription = "Limpar busca",
      modifier = Modifier.size(18.dp)
    )
  }

  internal val `lambda$-1783898168`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.ChevronLeft,
      contentDescription = "Voltar aos grupos"
    )
  }

  internal val `lambda$1637269603`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Settings,
      contentDescription = "Renomear playlist"
    )
  }

  internal val `lambda$1876443418`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Delete,
      contentDescription = "Excluir playlist"
    )
  }

  /**
   * The LazyItemScope receiver means these are meant as single items inside a lazy list.
   */
  internal val `lambda$-1482442216`: @Composable LazyItemScope.() -> Unit = {
    MusicEmpty("Nenhuma playlist")
  }

  internal val `lambda$1320138433`: @Composable LazyItemScope.() -> Unit = {
    SmallMetadata("Organizando biblioteca…")
  }

  internal val `lambda$2005575850`: @Composable LazyItemScope.() -> Unit = {
    MusicEmpty("Nenhum grupo")
  }

  /**
   * The icon has a null description because the text beside it already names the action, so screen
   * readers read the label once.
   */
  internal val `lambda$-2078187943`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = PlayXIcons.Sort,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Text(
      text = "Ordenar",
      modifier = Modifier.padding(start = 8.dp)
    )
  }

  /**
   * The minimum height of 48dp keeps the tap area usable even though the text is only 13sp.
   */
  internal val `lambda$413179453`: @Composable () -> Unit = {
    Row(
      modifier = Modifier.heightIn(48.dp).padding(horizontal = 10.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Decorative only. The text that follows supplies the accessible label.
      Icon(
        imageVector = PlayXIcons.Play,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
      )
      Text(
        text = "Reproduzir",
        modifier = Modifier.padding(start = 8.dp),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
      )
    }
  }

  /**
   * The start padding here is 6dp, not 8dp as in the other icon and text rows, so the spacing
   * differs slightly.
   */
  internal val `lambda$-902358236`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = PlayXIcons.Add,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Text(
      text = "Adicionar à fila",
      modifier = Modifier.padding(start = 6.dp),
      fontSize = 13.sp
    )
  }

  /**
   * With no progress value this indicator is indeterminate, so it cannot show how much work
   * remains.
   */
  internal val `lambda$-390099048`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val `lambda$-769419520`: @Composable () -> Unit = {
    Text(text = "Localizar arquivo")
  }

  internal val `lambda$-486310883`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Folder,
      contentDescription = null
    )
  }

  internal val `lambda$1068833659`: @Composable () -> Unit = {
    Text(text = "Atualizar informações e capa")
  }

  internal val `lambda$1330418852`: @Composable () -> Unit = {
    Text(text = "Tocar a seguir")
  }

  internal val `lambda$-212656893`: @Composable () -> Unit = {
    Text(text = "Adicionar à fila de reprodução")
  }

  internal val `lambda$-1755732638`: @Composable () -> Unit = {
    Text(text = "Adicionar à playlist")
  }

  internal val `lambda$672489`: @Composable () -> Unit = {
    Text(text = "Mover para cima na playlist")
  }

  internal val `lambda$-2043656558`: @Composable () -> Unit = {
    Text(text = "Mover para baixo na playlist")
  }

  internal val `lambda$1867135089`: @Composable () -> Unit = {
    Text(text = "Remover da playlist")
  }

  internal val `lambda$996158913`: @Composable () -> Unit = {
    Text(text = "Compartilhar")
  }

  internal val `lambda$-1242464290`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Share,
      contentDescription = null
    )
  }

  internal val `lambda$-1542403256`: @Composable () -> Unit = {
    Text(text = "Extrair áudio")
  }

  internal val `lambda$1509427261`: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Delete,
      contentDescription = null
    )
  }

  /**
   * The error color sets the destructive delete option apart from the others in the same menu.
   */
  internal val `lambda$-546916832`: @Composable () -> Unit = {
    Text(
      text = "Excluir arquivo",
      color = MaterialTheme.colorScheme.error
    )
  }

  internal val `lambda$242703275`: @Composable () -> Unit = {
    Text(text = "Nome da playlist")
  }

  internal val `lambda$-937754592`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = PlayXIcons.Add,
      contentDescription = null
    )
    Text(
      text = "Nova playlist",
      modifier = Modifier.padding(start = 8.dp)
    )
  }
}
