/*
 * Holds a validated snapshot of reader appearance values. from copies them out of ReaderSettings,
 * and applyTo writes them back, so per-book and global appearance convert in both directions while
 * all other settings stay unchanged.
 */
package com.calrelix.reader.ui

/** Okuma görünümü (yazı/aralık/kenar/tema/çerçeve) — global veya kitap başına. */
data class BookAppearance(
    val fontSize: Float = 20f,
    val lineSpacing: Float = 1.65f,
    val margin: Float = 36f,
    val theme: String = "paper",
    val serif: Boolean = true,
    val doublePage: Boolean = true,
    val headingsOnNewPage: Boolean = true,
) {
    /**
     * Construction throws IllegalArgumentException for any out-of-range or non-finite value. For
     * example, a fontSize of 31f or NaN fails here.
     */
    init {
        require(fontSize.isFinite() && fontSize in 14f..30f)
        require(lineSpacing.isFinite() && lineSpacing in 1.2f..2f)
        require(margin.isFinite() && margin in 16f..60f)
        require(theme in setOf("paper", "white", "night"))
    }

    /** Görünüm alanlarını global ayarlara uygular; diğer ayarlar korunur. */
    fun applyTo(global: ReaderSettings): ReaderSettings = global.copy(
        fontSize = fontSize, lineSpacing = lineSpacing, margin = margin,
        theme = theme, serif = serif, doublePage = doublePage,
        headingsOnNewPage = headingsOnNewPage,
    )

    companion object {
        // This also throws if the given settings hold values outside the init ranges.
        fun from(settings: ReaderSettings) = BookAppearance(
            fontSize = settings.fontSize,
            lineSpacing = settings.lineSpacing,
            margin = settings.margin,
            theme = settings.theme,
            serif = settings.serif,
            doublePage = settings.doublePage,
            headingsOnNewPage = settings.headingsOnNewPage,
        )
    }
}
