/*
 * Reusable Compose pieces for the reader screens: an icon button, a drawn leaf logo, a book cover,
 * a section header, an empty-state panel and a text formatter for durations. BookCover is the only
 * part with state, a decoded cover bitmap that it loads on the IO dispatcher and swaps in once
 * ready. Until then, or when decoding yields nothing, it shows a coloured typographic cover. The
 * other pieces only lay out or draw what they are given, tinted with forest, muted and canvas.
 */
package com.calrelix.reader.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelix.reader.data.Book
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gives a 48 dp touch target around a 21 dp icon; active only switches the tint from muted to
 * forest.
 */
@Composable
fun ToolButton(icon: ImageVector, label: String, active: Boolean = false, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(48.dp)) {
        Icon(icon, label, Modifier.size(21.dp), tint = if (active) forest else muted)
    }
}
/**
 * Every point is a fraction of the canvas size, so the leaf scales with size. Two cubic curves run
 * from the upper-right tip to the lower-left edge and back, and a canvas-coloured 2 dp stroke
 * draws the vein.
 */
@Composable
fun LeafMark(size: Dp = 32.dp, color: Color = forest) {
    Canvas(Modifier.size(size)) {
        // this.size is needed because the size parameter shadows the DrawScope size.
        val area = this.size
        val p = Path().apply {
            moveTo(area.width * .84f, area.height * .10f)
            cubicTo(0f, 0f, 0f, area.height * .90f, area.width * .44f, area.height * .84f)
            cubicTo(area.width * .96f, area.height * .86f, area.width * .90f, area.height * .40f, area.width * .84f, area.height * .10f)
            close()
        }
        drawPath(p, color)
        drawLine(canvas, Offset(area.width * .22f, area.height * .86f), Offset(area.width * .67f, area.height * .33f), 2.dp.toPx())
    }
}
@Composable
fun BookCover(book: Book, modifier: Modifier = Modifier) {
    val coverPath = book.coverPath
    // Keying remember on coverPath resets the bitmap to null when the path changes, so a stale
    // cover is never shown. LaunchedEffect with the same key cancels the old decode and starts a
    // new one.
    var reduced by remember(coverPath) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(coverPath) {
        reduced = withContext(Dispatchers.IO) {
            // A null path, a failed decode or any exception gives null, which keeps the fallback
            // cover.
            book.coverPath?.let { path ->
                runCatching {
                    // Read only the bounds first, then decode downsampled to roughly 500 px wide
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(path, bounds)
                    // For a 1600 px wide file, 1600 / 500 = 3, and BitmapFactory rounds that down
                    // to a power of two, so it decodes at 800 px. Files under 1000 px wide, or a
                    // failed bounds read (outWidth -1), give 1, which is full size.
                    val options = BitmapFactory.Options().apply { inSampleSize = (bounds.outWidth / 500).coerceAtLeast(1) }
                    BitmapFactory.decodeFile(path, options)?.asImageBitmap()
                }.getOrNull()
            }
        }
    }
    // Masking the sign bit keeps the index in 0..4, and the same id always maps to the same
    // colour. Example: a hashCode of -7 masks to 2147483641, and % 5 = 1, so the second colour is
    // used.
    val fallback = listOf(Color(0xFF374F48), Color(0xFF526875), Color(0xFF80594E), Color(0xFF797D59), Color(0xFF5E5771))[(book.id.hashCode() and Int.MAX_VALUE) % 5]
    Box(modifier.clip(RoundedCornerShape(3.dp, 7.dp, 7.dp, 3.dp)).background(fallback)) {
        // The delegated state cannot be smart-cast, hence the !! after the null check.
        if (reduced != null)
            Image(reduced!!, book.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else BoxWithConstraints(Modifier.fillMaxSize()) {
            // Covers narrower than 120 dp switch to the smaller fonts, line heights and paddings
            // below.
            val compactCover = maxWidth < 120.dp
            val bodySize = if (compactCover) 12.sp else 21.sp
            val authorSize = if (compactCover) 8.sp else 11.sp
            val bodyLineHeight = if (compactCover) 16.sp else 26.sp
            val authorLineHeight = if (compactCover) 11.sp else 15.sp
            // An inset translucent frame is drawn first, so the text Column sits on top of it.
            Box(Modifier.fillMaxSize().padding(start = if (compactCover) 8.dp else 12.dp, top = if (compactCover) 12.dp else 20.dp, end = if (compactCover) 8.dp else 12.dp, bottom = 12.dp).border(1.dp, Color.White.copy(.30f)))
            // SpaceBetween pins the author to the top and the trailing Spacer to the bottom,
            // lifting the title off the lower edge.
            Column(Modifier.fillMaxSize().padding(if (compactCover) 13.dp else 22.dp), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
                Text(book.author, color = Color.White.copy(.75f), maxLines = 2, fontSize = authorSize, lineHeight = authorLineHeight)
                Text(book.title, color = Color.White, fontSize = bodySize, fontFamily = FontFamily.Serif, lineHeight = bodyLineHeight, maxLines = 5, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(if (compactCover) 4.dp else 12.dp))
            }
        }
        // The spine shadow is drawn last, so it overlays both the image and the fallback.
        Box(Modifier.fillMaxHeight().width(9.dp).background(Brush.horizontalGradient(listOf(Color.Black.copy(.22f), Color.Transparent))))
    }
}
@Composable
fun SectionHeading(title: String, detail: String? = null, action: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineMedium)
            if (detail != null) Text(detail, Modifier.padding(top = 3.dp), color = muted, style = MaterialTheme.typography.bodyMedium)
        }
        action?.invoke()
    }
}
@Composable
fun EmptyState(title: String, detail: String, icon: ImageVector = Icons.Outlined.AutoStories, action: (@Composable () -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, null, Modifier.size(36.dp), tint = forest.copy(.60f))
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(detail, color = muted, style = MaterialTheme.typography.bodyMedium)
        action?.invoke()
    }
}
/**
 * Integer division truncates: 59 s gives "0 dk", 3599 gives "59 dk" and 3725 gives "1 sa 2 dk".
 */
fun durationLabel(seconds: Long): String =
    if (seconds < 3600) "${seconds / 60} dk" else "${seconds / 3600} sa ${(seconds % 3600) / 60} dk"
