/*
 * Swing-specific abstract view where subclasses supply the tile factory, license model and x/y
 * guides, while setting the timing flag triggers a canvas redraw.
 */
package com.daltevex.cartoplot.swing

import com.daltevex.cartoplot.swing.tile.SwingTileFactory
import com.daltevex.license.LicenseModel
import com.daltevex.plot.guide.Guide

/**
 * [CartoPlotView] for Swing
 */
abstract class AbstractCartoPlotView<Row, Column> : com.cartoplot.AbstractCartoPlotView<Row, Column>() {

    abstract fun setTileFactory(tileFactory: SwingTileFactory?)

    abstract override fun setLicenseModel(licenseModel: LicenseModel?)

    abstract val xGuide: Guide

    abstract val yGuide: Guide

    var isShowTiming = false
        set(value) {
            field = value
            // Redraws on every assignment, even when the new value equals the old one, so the
            // display matches the flag at once.
            canvas.redraw()
        }
}
