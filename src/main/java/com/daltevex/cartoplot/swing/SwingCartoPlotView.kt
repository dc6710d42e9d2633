/*
 * Draws a map plot in Swing: a layered pane holds the plotting canvas, and a tile layer on that
 * canvas paints map tiles fetched by a SwingTileFactory. The tile source follows the color theme,
 * either dark or light, and an optional black-and-white effect is applied to each decoded tile
 * image. Any property change rebuilds the tile factory and the overplots and schedules an update.
 * Transform changes, size changes and finished tile loads each lead to a repaint. A license model
 * that is missing or not valid adds a watermark panel above the canvas.
 */
package com.daltevex.cartoplot.swing

import com.cartoplot.CartoPlotView
import com.cartoplot.tile.CartoDBDarkTileFactoryInfo
import com.cartoplot.tile.CartoDBLightTileFactoryInfo
import com.cartoplot.tile.OSMTileFactoryInfo
import com.cartoplot.tile.Tile
import com.cartoplot.tile.TileFactoryInfo
import com.cartoplot.tile.TileListener
import com.daltevex.cartoplot.swing.tile.SwingTileFactory
import com.daltevex.common.properties.PropertiesListener
import com.daltevex.common.properties.PropertyEvent
import com.daltevex.common.transform.ScreenTransformEvent
import com.daltevex.common.transform.ScreenTransformListener
import com.daltevex.license.LicenseModel
import com.daltevex.plot.guide.Guide
import com.daltevex.plot.guide.SwingXNumberOneDScreenTransformAxisGuide
import com.daltevex.plot.guide.SwingYNumberOneDScreenTransformAxisGuide

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.HierarchyEvent
import java.awt.image.BufferedImage
import java.awt.image.ColorConvertOp
import java.awt.image.LookupOp
import java.awt.image.RescaleOp
import java.awt.image.ShortLookupTable
import java.awt.color.ColorSpace
import java.io.IOException

import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.OverlayLayout

import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

import org.mkui.color.colorOf
import org.mkui.geom.Point2D
import org.mkui.geom.Rectangle
import org.mkui.graphics.AbstractIDrawing
import org.mkui.graphics.IGraphics
import org.mkui.graphics.SwingIGraphics
import org.mkui.labeling.EnhancedJLabel
import org.mkui.labeling.EnhancedLabel
import org.mkui.swing.SwingHelper

/**
 * Keeps at most one tile factory and one watermark panel at a time, and swaps each one out only
 * after detaching the listeners on the old one.
 */
class SwingCartoPlotView<Row, C: Any, Column>: AbstractCartoPlotView<Row, Column>() {

    override val nativeComponent: JComponent = object : JLayeredPane() {
        // Runs whenever the look and feel is refreshed, including from the property listener on a
        // theme change. It copies the pane's current background into the theme and then takes
        // background and foreground from the theme. It clears the tile cache so that tiles are
        // decoded again under the new theme.
        override fun updateUI() {
            background = null

            // Color theme
            val colorTheme = colorTheme.value
            if (colorTheme != null) {
                val (r, g, b, a) = background
                colorTheme.background = colorOf(r, g, b, a)
                background = colorTheme.background
                foreground = colorTheme.foreground
            }
            tileFactory?.clearCache()
        }
    }

    override val xGuide: Guide
    override val yGuide: Guide

    /**
     * Registered once in init and never removed, so it lives as long as the view.
     */
    private val propertiesListener: PropertiesListener<CartoPlotView.PropertyType>
    /**
     * Shared by every tile factory this view installs, so that a tile finishing an asynchronous
     * load repaints the pane.
     */
    private val tileLoadListener: TileListener
    private var tileFactory: SwingTileFactory? = null

    private fun refresh() {
        canvas.refresh()
    }

    init {
        // OverlayLayout stacks every child over the full pane, so the canvas and any watermark
        // panel share the same area.
        nativeComponent.layout = OverlayLayout(nativeComponent)
        val canvasComponent = canvas.nativeComponent as Component
        this.nativeComponent.add(canvasComponent, JLayeredPane.MODAL_LAYER)
        propertiesListener = object : PropertiesListener<CartoPlotView.PropertyType> {
            // Reacts to every property, not only tile-related ones, so each change installs a
            // brand new tile factory with an empty cache.
            override fun propertyChanged(name: CartoPlotView.PropertyType, event: PropertyEvent<Any>) {
                updateTileFactory()
                createOverplots()
                scheduleUpdate()
                if (name === CartoPlotView.PropertyType.ColorTheme) {
                    nativeComponent.updateUI()
                    nativeComponent.repaint()
                }
            }
        }
        properties.addPropertiesListener(propertiesListener)
        nativeComponent.isOpaque = true
        // Refreshes the canvas when the pane becomes shown or hidden; scheduleUpdate does nothing
        // while the pane is hidden, so this step covers that gap.
        nativeComponent.addHierarchyListener { e ->
            if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                refresh()
            }
        }
        tileLoadListener = object : TileListener {
            override fun tileLoaded(tile: Tile) {
                nativeComponent.repaint()
            }
        }
        // Must run before the first paint so that the map layer has a factory; it reads
        // colorTheme.value with !!, so a theme has to be set by then.
        this.updateTileFactory()
        xGuide = SwingXNumberOneDScreenTransformAxisGuide(screenTransform.x)
        yGuide = SwingYNumberOneDScreenTransformAxisGuide(Guide.Type.Left, screenTransform.y)
        screenTransform.addScreenTransformListener(object : ScreenTransformListener {
            override fun transformChanged(event: ScreenTransformEvent) {
                // Restarts the shared timer on every pan or zoom, so a burst of changes yields one
                // deferred update plus immediate repaints.
                timer.restart()
                nativeComponent.repaint()
            }
        })

        nativeComponent.addComponentListener(object : ComponentAdapter() {
            override fun componentShown(e: ComponentEvent) {
                scheduleUpdate()
            }

            override fun componentResized(e: ComponentEvent) {
                scheduleUpdate()
            }
        })
    }


    var info: TileFactoryInfo = OSMTileFactoryInfo()

    private var licenseModel: LicenseModel? = null
    private var unregisteredPanel: JPanel? = null
    private var unregisteredPanelListener: ComponentAdapter? = null

    /**
     * Skips hidden panes entirely; the component and hierarchy listeners set up in init call it
     * again once the pane is shown or resized.
     */
    override fun scheduleUpdate() {
        if (nativeComponent.isShowing) {
            timer.restart()
            nativeComponent.repaint()
        }
    }

    protected override fun repaint() {
        nativeComponent.repaint()
    }

    private fun updateTileFactory() {
        // This local info shadows the info property, so the property's OSM default is not what
        // this factory uses.
        val info = if (colorTheme.value!!.isDark) CartoDBDarkTileFactoryInfo() else CartoDBLightTileFactoryInfo()
        setTileFactory(object : SwingTileFactory(info) {
            @Throws(IOException::class)
            override fun createImage(imageBytes: ByteArray): BufferedImage? {
                // Tile effects are applied at decode time, so changing the effect only shows on
                // tiles decoded after the factory or its cache is replaced.
                var img = super.createImage(imageBytes)
                if (tileEffect.value === CartoPlotView.TileEffect.BlackWhite) {
                    if (img != null) {
                        // convert to black and white image
                        val image = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_ARGB)
                        // The tile is first drawn into a fresh ARGB image, so the gray conversion
                        // and rescale below work in place on a known pixel format and leave the
                        // decoded image untouched.
                        image.graphics.drawImage(img, 0, 0, null)
                        val colorConvertOp = ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null)
                        val grayScale = colorConvertOp.filter(image, image)
                        img = if (colorTheme.value!!.isDark) {
                            // Dark theme maps a gray value v to 127 - v/2, which inverts and
                            // compresses it. For example, black 0 becomes 127 and white 255
                            // becomes -0.5, which clamps to 0. The fourth factor of 1 and offset
                            // of 0 leave alpha unchanged.
                            RescaleOp(floatArrayOf(-.5f, -.5f, -.5f, 1f), floatArrayOf(127f, 127f, 127f, 0f), null).filter(grayScale, grayScale)
                        } else {
                            // Light theme maps v to 127 + v/2, which keeps the order but lifts the
                            // range. For example, 0 becomes 127 and 255 becomes 254.5, so tiles
                            // look washed out.
                            RescaleOp(floatArrayOf(.5f, .5f, .5f, 1f), floatArrayOf(127f, 127f, 127f, 0f), null).filter(grayScale, grayScale)
                        }
                    }
                }
                return img
            }

            // Inverts each color channel through a 256-entry table, i to 255 - i, so 10 becomes
            // 245. Alpha maps to itself, and the filter writes back into the image it was given.
            private fun invert(copy: BufferedImage): BufferedImage? {
                val red = ShortArray(256)
                val green = ShortArray(256)
                val blue = ShortArray(256)
                val alpha = ShortArray(256)
                for (i in 0..255) {
                    red[i] = (255 - i).toShort()
                    blue[i] = red[i]
                    green[i] = blue[i]
                    alpha[i] = i.toShort()
                }
                val data = arrayOf(red, green, blue, alpha)
                val invertPalette = ShortLookupTable(0, data)
                val bimgOp = LookupOp(invertPalette, null)
                return bimgOp.filter(copy, copy)
            }
        })
    }

    override fun populateOverplots() {
        // The map layer is added before the layers that the superclass populates.
        canvas.addLayer(SwingMapIDrawing())
        super.populateOverplots()
    }

    override fun setLicenseModel(licenseModel: LicenseModel?) {
        // Any earlier watermark and its resize listener are removed first, so repeated calls never
        // stack panels.
        if (this.unregisteredPanel != null) {
            nativeComponent.removeComponentListener(unregisteredPanelListener)
            nativeComponent.remove(unregisteredPanel)
            this.unregisteredPanel = null
            unregisteredPanelListener = null
        }
        if (licenseModel == null || licenseModel.verify() != LicenseModel.State.Valid) {
            val label = EnhancedJLabel()
            label.effect = EnhancedLabel.Effect.Outline
            // Shows the failing verification state when a model exists, otherwise the fallback
            // text; verify() is called a second time here.
            label.text = licenseModel?.verify()?.toString() ?: "Unregistered version"
            // An alpha of 63 out of 255 keeps the watermark faint over the map.
            label.foreground = Color(0, 0, 0, 63)
            label.background = Color.WHITE
            label.effectOpacity = 0.2f
            unregisteredPanel = object : JPanel() {
                override fun paint(g: Graphics) {
                    val g2: Graphics2D = g as Graphics2D
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                    super.paint(g2)
                }
            }
            unregisteredPanel!!.isOpaque = false
            unregisteredPanel!!.layout = OverlayLayout(unregisteredPanel)
            unregisteredPanel!!.add(label)
            label.font = label.font?.deriveFont(Font.BOLD, 32.0f)
            // Index 0 puts the panel in front of other children in the same MODAL_LAYER, which
            // includes the canvas.
            nativeComponent.add(unregisteredPanel, JLayeredPane.MODAL_LAYER, 0)
            unregisteredPanelListener = object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    // Repositions the watermark at the bottom center on each resize of the plot
                    // pane.
                    SwingHelper.centerBottom(nativeComponent, unregisteredPanel)
                }
            }
            nativeComponent.addComponentListener(unregisteredPanelListener)
        }
    }

    override fun setTileFactory(tileFactory: SwingTileFactory?) {
        // Comparing by identity means setting the same instance again keeps its cache and listener
        // registration.
        if (this.tileFactory !== tileFactory) {
            // clear old tile cache and detach the tile listener
            if (this.tileFactory != null) {
                this.tileFactory!!.clearCache()
                // Detaching the listener stops late loads on the replaced factory from repainting
                // this view.
                this.tileFactory!!.removeTileListener(tileLoadListener)
            }
            this.tileFactory = tileFactory
            if (tileFactory != null) {
                tileFactory.clearCache()
                tileFactory.addTileListener(tileLoadListener)
                // Each installed factory loads with six threads.
                tileFactory.threadPoolSize = 6
            }
        }
    }

    private val backgroundAlpha = 0.3f

    private inner class SwingMapIDrawing() : AbstractIDrawing() {
        /**
         * The tile layer is painted only while the drawTiles property is true.
         */
        override val isActive: Boolean get() = drawTiles.value

        override fun draw(g: IGraphics, point: Point2D?, width: Double, height: Double, clipBounds: Rectangle) {
            val start = System.nanoTime()
            if (tileFactory != null) {
                val graphics = (g as SwingIGraphics).context
                val tileSize = tileFactory!!.info.tileSize

                // Converts the whole visible pixel area into world coordinates, where x is
                // longitude and y goes through y2lat to give latitude.
                val bounds = screenTransform.screenToWorld(Rectangle(0, 0, width.toInt(), height.toInt()))

                // Picks the zoom at which tile pixels roughly match screen pixels: round(log2(360
                // * width / worldWidth / tileSize)), clamped to the factory's zoom range. For
                // example, a width of 1024 px showing 360 degrees with 256 px tiles gives log2(4)
                // = 2, so zoom 2.
                val zoom = min(tileFactory!!.info.maximumZoomLevel, max(tileFactory!!.info.minimumZoomLevel, ln(360 * width / bounds.width / tileSize).div(ln(2.0)).roundToLong().toInt()))
                // Longitude and latitude are clamped to the world, and one extra tile is added on
                // each side so partly visible edge tiles are also drawn.
                val startX = getTileX(max(-180.0, bounds.minX), zoom) - 1
                val startY = getTileY(max(-90.0, y2lat(bounds.minY)), zoom) - 1
                val endX = getTileX(min(180.0, bounds.maxX), zoom) + 1
                val endY = getTileY(min(90.0, y2lat(bounds.maxY)), zoom) + 1

                // Read the current text anti-aliasing value
                graphics.apply {
                    val oldTextAntiAliasingHint = getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)
                    // Turn on anti-aliasing
                    setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldTextAntiAliasingHint ?: RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                    setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                    setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                }

                for (x in startX..endX) {
                    for (y in startY..endY) {
                        val tile = tileFactory!!.getTile(x, y, zoom, wrap.value)
                        // Only tiles that have finished loading are drawn; others leave a gap
                        // until tileLoadListener triggers a repaint.
                        if (tile != null && tile.isLoaded) {
                            val tileBounds = tile2boundingBox(x, y, zoom)
                            val p = screenTransform.worldToScreen(tileBounds)
                            val backgroundImage = tile.image
                            if (backgroundImage != null) {
                                // Stretches the whole tile image onto the screen rectangle of its
                                // world bounds, so tiles scale smoothly with bilinear
                                // interpolation between zoom levels.
                                graphics.drawImage(backgroundImage, p.ix, p.iy, p.ix + p.iwidth, p.iy + p.iheight, 0, 0, backgroundImage.width, backgroundImage.height, null)
                            }
                        }
                    }
                }

                // Debug
                if (drawTileGrid.value) {
                    val black = colorOf(0, 0, 0, 40)
                    val white = colorOf(255, 255, 255, 40)
                    for (x in startX..endX) {
                        for (y in startY..endY) {
                            val tileBounds = tile2boundingBox(x, y, zoom)
                            val p = screenTransform.worldToScreen(tileBounds)
                            val ox = p.ix
                            val oy = p.iy
                            g.color = black
                            // A black outline and a white outline offset by 1 px keep the grid
                            // visible on both light and dark tiles.
                            g.drawRectange(ox, oy, p.iwidth, p.iheight)
                            g.color = white
                            g.drawRectange(ox + 1, oy + 1, p.iwidth, p.iheight)
                            val text = "$x, $y, $zoom"
                            graphics.color = black
                            // The label is drawn in black at offsets 0 and 2 with white at offset
                            // 1, which gives a shadowed text that reads on any background.
                            graphics.drawString(text, ox + 10, oy + 20)
                            graphics.drawString(text, ox + 10 + 2, oy + 20 + 2)
                            graphics.color = white
                            graphics.drawString(text, ox + 10 + 1, oy + 20 + 1)
                        }
                    }
                }

                if (isShowTiming) {
                    graphics.color = colorTheme.value!!.foreground
                    // Elapsed nanoseconds divided by 1,000,000 gives whole milliseconds, drawn 10
                    // px in from the bottom-left corner.
                    graphics.drawString("${(System.nanoTime() - start) / 1_000_000} ms", 10, height.toInt() - 10)
                }
            }
        }
    }

}
