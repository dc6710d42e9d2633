package com.cartoplot

import com.daltevex.license.LicenseModel

/**
 * A slippy-map view; [nativeComponent] is the toolkit's component that shows it.
 */
interface CartoPlotView<Row, Column> {

    val nativeComponent: Any

    fun setLicenseModel(licenseModel: LicenseModel?)

    enum class PropertyType { ColorTheme, TileEffect, DrawTiles, DrawTileGrid, Wrap }

    enum class TileEffect { None, BlackWhite }
}
