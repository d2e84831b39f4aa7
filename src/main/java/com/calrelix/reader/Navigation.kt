/*
 * Switches between the app's sections: the library, favourites, notes and journey. navItems is the
 * single list that the rail (SideNavigation) and the bottom bar items draw from, and selected
 * makes the library item stand in for any section id it does not know. SideNavigation only reports
 * the chosen id and its settings and import buttons through callbacks. The bottom bar items set
 * the section at once and then launch a refresh through calrelixAppWork, so the newly shown
 * section gets current lists.
 */
package com.calrelix.reader

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.ui.LeafMark
import com.calrelix.reader.ui.ToolButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** The sections; any id other than favorites, notes and journey shows the library. */
private val navItems = listOf(
    NavItem("library", "Kitaplık", Icons.Outlined.AutoStories),
    NavItem("favorites", "Favoriler", Icons.Outlined.FavoriteBorder),
    NavItem("notes", "Defter", Icons.Outlined.EditNote),
    NavItem("journey", "Yolculuk", Icons.Outlined.Schedule),
)

/**
 * Example: with section "settings" no item has that id, so only the library item reads as
 * selected; with "notes" only the notes item does.
 */
private fun NavItem.selected(section: String) = section == id || (id == "library" && navItems.none { it.id == section })

/** Tablet layout: the sections in a rail, with settings and import below them. */
@Composable
fun SideNavigation(section: String, bookCount: Int, onSelect: (String) -> Unit, onSettings: () -> Unit, onImport: () -> Unit) {
    // The rail's header carries the app mark, above the section items.
    NavigationRail(Modifier.fillMaxHeight(), containerColor = Color.White, header = { LeafMark(28.dp) }) {
        navItems.forEach { item ->
            NavigationRailItem(
                selected = item.selected(section),
                onClick = { onSelect(item.id) },
                icon = { Icon(item.icon, null) },
                label = { Text(if (item.id == "library") "${item.label} ($bookCount)" else item.label) },
            )
        }
        // The weighted spacer takes the free height, pushing settings and import to the bottom of
        // the rail.
        Spacer(Modifier.weight(1f))
        ToolButton(Icons.Outlined.Settings, "Ayarlar", onClick = onSettings)
        ToolButton(Icons.Outlined.Add, "Kitap ekle", onClick = onImport)
        Spacer(Modifier.padding(bottom = 12.dp))
    }
}

/**
 * Bottom bar items for narrow screens: labels of unselected items are hidden. A tap sets the
 * section, then reloads all lists on the given scope, with failures shown in the snackbar.
 */
@Composable
fun RowScope.PhoneNavItems(
    section: MutableState<String>,
    scope: CoroutineScope,
    positionMutex: Mutex,
    store: LibraryStore,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    groups: MutableState<List<BookGroup>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
    snackbar: SnackbarHostState,
) = NavItems(false, section, scope, positionMutex, store, sessionPositions, groups, books, entries, readingDays, snackbar)

/**
 * Same items as the phone bar, but every label stays visible.
 */
@Composable
fun RowScope.WideNavItems(
    section: MutableState<String>,
    scope: CoroutineScope,
    positionMutex: Mutex,
    store: LibraryStore,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    groups: MutableState<List<BookGroup>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
    snackbar: SnackbarHostState,
) = NavItems(true, section, scope, positionMutex, store, sessionPositions, groups, books, entries, readingDays, snackbar)

/** Selecting a section sets it at once, then reloads its data like the side navigation does. */
@Composable
private fun RowScope.NavItems(
    alwaysShowLabel: Boolean,
    section: MutableState<String>,
    scope: CoroutineScope,
    positionMutex: Mutex,
    store: LibraryStore,
    sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    groups: MutableState<List<BookGroup>>,
    books: MutableState<List<Book>>,
    entries: MutableState<List<ReadingEntry>>,
    readingDays: MutableState<List<ReadingDay>>,
    snackbar: SnackbarHostState,
) = navItems.forEach { item ->
    NavigationBarItem(
        selected = item.selected(section.value),
        onClick = {
            section.value = item.id
            calrelixAppWork(scope, snackbar) { refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays) }
        },
        icon = { Icon(item.icon, null) },
        label = { Text(item.label) },
        alwaysShowLabel = alwaysShowLabel,
    )
}
