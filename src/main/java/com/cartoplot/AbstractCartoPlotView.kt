/*
 * Holds the map view's state: a set of properties, a screen transform and the canvas that draws
 * the layers, plus the arithmetic from longitude, latitude and zoom to slippy-map tiles. A resize
 * listener copies the canvas's pixel size into both axes of the transform, so mapping between
 * world and screen always uses the current size. Subclasses supply scheduleUpdate, repaint and the
 * layers; the layers are rebuilt by clearing the canvas and then calling populateOverplots.
 */
package com.cartoplot

import com.cartoplot.CartoPlotView.PropertyType
import com.cartoplot.CartoPlotView.TileEffect
import com.daltevex.common.properties.Properties
import com.daltevex.common.transform.OneDScreenTransform
import com.daltevex.common.transform.ScreenTransform
import java.awt.Color
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.Timer
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan
import org.mkui.canvas.SwingCanvas
import org.mkui.geom.Rectangle
import org.mkui.graphics.colortheme.ColorTheme

/**
 * The map view's properties, screen transform, canvas and tile arithmetic.
 * x is longitude and y Mercator y, both in degrees from -180 to 180, north at the top.
 */
abstract class AbstractCartoPlotView<Row, Column> : CartoPlotView<Row, Column> {

    val properties = Properties<PropertyType>()
    val colorTheme = properties.add<ColorTheme?>(PropertyType.ColorTheme, ColorTheme(Color.WHITE, Color.BLACK, false))
    val tileEffect = properties.add(PropertyType.TileEffect, TileEffect.None)
    val drawTiles = properties.add(PropertyType.DrawTiles, true)
    val drawTileGrid = properties.add(PropertyType.DrawTileGrid, false)
    val wrap = properties.add(PropertyType.Wrap, false)

    /**
     * Only the y axis is flipped, so world y 180 maps to screen row 0 and north is at the top.
     */
    val screenTransform = ScreenTransform(OneDScreenTransform(-180.0, 180.0, false), OneDScreenTransform(-180.0, 180.0, true))
    val canvas = SwingCanvas()
    /**
     * The timer does not repeat, so each start gives one repaint 100 ms later.
     */
    protected val timer = Timer(100) { repaint() }.apply { isRepeats = false }

    init {
        canvas.nativeComponent.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                screenTransform.x.screenSize = e.component.width
                screenTransform.y.screenSize = e.component.height
            }
        })
        // This runs in the superclass constructor, so an override of populateOverplots runs before
        // the subclass's own properties are initialised and must not rely on them.
        createOverplots()
    }

    abstract fun scheduleUpdate()

    protected abstract fun repaint()

    fun createOverplots() {
        // Clearing first keeps a second call from stacking duplicate layers.
        canvas.clearLayers()
        populateOverplots()
    }

    open fun populateOverplots() {}

    /**
     * For example, lon 0 at zoom 1 gives floor(180 / 360 * 2) = 1. Lon 180 gives 2^zoom, which is
     * one past the last tile.
     */
    fun getTileX(lon: Double, zoom: Int) = floor((lon + 180) / 360 * (1 shl zoom)).toInt()

    fun getTileY(lat: Double, zoom: Int): Int {
        val rad = Math.toRadians(lat)
        // Takes a latitude, not the screen's Mercator y. For example, lat 0 at zoom 1 gives ln(0 +
        // 1) = 0 and then (1 - 0) / 2 * 2 = 1.
        return floor((1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * (1 shl zoom)).toInt()
    }

    /**
     * Converts Mercator y to latitude. For example, y 180 gives atan(sinh(pi)), about 85.05
     * degrees, the edge of the tile grid.
     */
    fun y2lat(y: Double) = Math.toDegrees(atan(sinh(Math.toRadians(y))))

    /** The tile's north-west corner in world coordinates, with a negative height running south. */
    fun tile2boundingBox(x: Int, y: Int, zoom: Int): Rectangle {
        // For example, zoom 1 gives 180 degrees per tile, and tile (1, 0) becomes Rectangle(0,
        // 180, 180, -180), which runs from y 180 down to 0.
        val size = 360.0 / (1 shl zoom)
        return Rectangle(x * size - 180, 180 - y * size, size, -size)
    }
}
