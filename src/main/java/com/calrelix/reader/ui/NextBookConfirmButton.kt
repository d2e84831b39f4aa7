/*
 * Shows a 48 dp icon button holding a 28 dp check icon that raises the caller's next-book
 * confirmation flag when tapped.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun NextBookConfirmButton(nextBookConfirmation: MutableState<Boolean>) {
    // The tap only ever assigns true, so a repeated tap leaves the flag unchanged and nothing here
    // clears it.
    IconButton(onClick = { nextBookConfirmation.value = true }, modifier = Modifier.size(48.dp)) {
        Icon(Icons.Rounded.Check, contentDescription = "Sonraki kitap", modifier = Modifier.size(28.dp))
    }
}
