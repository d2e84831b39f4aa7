/*
 * Navigation entry pairing an id with a label and icon.
 */
package com.calrelix.reader

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavItem(val id: String, val label: String, val icon: ImageVector)
