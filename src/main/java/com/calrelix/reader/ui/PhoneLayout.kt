package com.calrelix.reader.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * En küçük ekran genişliği telefon sınıfındaysa (600dp altı) telefon düzeni kullanılır.
 * Genişlik bilinmiyorsa (0) telefon düzeni seçilmez.
 */
internal fun usesPhoneLayout(smallestWidthDp: Int): Boolean = smallestWidthDp in 1..599

/**
 * Uses the smallest width, so the layout choice stays the same when the device rotates.
 */
@Composable
internal fun phoneLayout(): Boolean =
    usesPhoneLayout(LocalConfiguration.current.smallestScreenWidthDp)
