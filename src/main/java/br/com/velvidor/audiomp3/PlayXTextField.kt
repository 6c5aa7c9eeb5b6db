/*
 * Wraps Material 3's OutlinedTextField so the app's fields share one corner shape and one colour
 * set. Every parameter is passed straight through; only shape and colors get app defaults,
 * PlayXCorner and playxTextFieldColors(), and a caller can still override both.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.input.VisualTransformation

/** The app's outlined text field, with its corner and colours by default. */
@Composable
fun PlayXTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    supportingText: @Composable (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    shape: Shape = PlayXCorner,
    colors: TextFieldColors = playxTextFieldColors(),
) {
    // The first three arguments go by position in OutlinedTextField's leading order, and the rest
    // are named, so their order here does not matter.
    OutlinedTextField(
        value,
        onValueChange,
        modifier,
        enabled = enabled,
        singleLine = singleLine,
        label = label,
        placeholder = placeholder,
        isError = isError,
        supportingText = supportingText,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        shape = shape,
        colors = colors,
    )
}
