/*
 * Lays out a full-screen group window from caller inputs: a header row with the title and a close
 * button, a divider, the caller's content, then a padded area for the caller's actions. The class
 * holds these inputs and draws them when invoked as a composable; busy only disables the close
 * button.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrelix.reader.R

private class GroupWindowContent(
    private val content: @Composable ColumnScope.() -> Unit,
    private val title: String,
    private val busy: Boolean,
    private val onDismiss: () -> Unit,
    private val actions: @Composable () -> Unit
) {
    @Composable
    operator fun invoke() {
// Insets for safe drawing and the keyboard keep the header and actions clear of system bars and
// the IME; TopCenter keeps the capped column at the top middle on wide screens.
Box(modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding(), contentAlignment = Alignment.TopCenter) {
    Column(modifier = Modifier.widthIn(max = 840.dp).fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all width left over after the 48 dp button, pushing the
            // button to the end.
            Text(text = title, modifier = Modifier.weight(1f).padding(vertical = 12.dp), style = MaterialTheme.typography.titleLarge)
            // While busy is true the button ignores taps, so onDismiss is not called from here.
            IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp), enabled = !busy) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = string(R.string.close))
            }
        }
        HorizontalDivider(color = line)
        // Content runs in this Column's scope, so it can use weight to fill the space between
        // divider and actions.
        content()
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
            actions()
        }
    }
}
    }
}
