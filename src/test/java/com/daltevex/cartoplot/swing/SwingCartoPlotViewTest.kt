/*
 * Tests the Swing map view against a local HTTP tile server that is started once for the class and
 * records each path requested. Before the tests run, the cartoplot.tiles property points every
 * tile URL at that server. JUnit makes a new instance for each test, so each test gets a fresh 512
 * x 512 view. Tiles load on other threads, so a test paints repeatedly through paint until the
 * pixels meet its condition. It then compares the 0xRRGGBB values with the server's fill colours,
 * or with blue where no tile is drawn.
 */
package com.daltevex.cartoplot.swing

import com.cartoplot.CartoPlotView.TileEffect
import com.cartoplot.tile.CartoDBLightTileFactoryInfo
import com.daltevex.cartoplot.swing.tile.SwingTileFactory
import com.daltevex.license.LicenseModel
import java.awt.Color
import java.awt.image.BufferedImage
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.mkui.graphics.colortheme.ColorTheme
import tileserver.DARK
import tileserver.LIGHT
import tileserver.startTileServer

class SwingCartoPlotViewTest {
    companion object {
        /**
         * This list is never cleared, so it holds the paths from every test run so far; checks on
         * it use only any.
         */
        val requests = CopyOnWriteArrayList<String>()
        /**
         * Port 0 lets the system choose a free port, which is read back from server.address.port.
         */
        private val server = startTileServer(0, requests)

        @JvmStatic @BeforeAll
        fun pointTilesAtStandIn() {
            // getTileUrl reads this property on every call, so it must be set before the first
            // tile is requested.
            System.setProperty("cartoplot.tiles", "http://localhost:${server.address.port}")
        }

        @JvmStatic @AfterAll
        fun stop() = server.stop(0)
    }

    /**
     * The alpha is masked off to match the values returned by at.
     */
    val light = LIGHT.rgb and 0xFFFFFF
    val blue = 0x0000FF

    // Joined as the example joins it: inside a parent (blue, where no tile is drawn), with the
    // stand-in licence model, 512 x 512.
    val view = SwingCartoPlotView<Any, Any, Any>().apply {
        JPanel().also { it.background = Color.BLUE }.add(nativeComponent)
        setLicenseModel(LicenseModel())
        // Setting the size and calling doLayout gives the children their bounds without showing a
        // frame.
        nativeComponent.setSize(512, 512)
        nativeComponent.doLayout()
        // An empty invokeAndWait returns only after the events already queued on the event thread
        // have run.
        SwingUtilities.invokeAndWait {}
    }

    /** Paints the view until [shown] holds of the image, while tiles load. */
    fun paint(shown: (BufferedImage) -> Boolean): BufferedImage {
        // Makes up to 100 tries, 50 ms apart, so it waits about 5 s before failing.
        repeat(100) {
            val image = BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB)
            // paint draws into the image right away, unlike repaint.
            view.nativeComponent.paint(image.createGraphics())
            if (shown(image)) return image
            Thread.sleep(50)
        }
        throw AssertionError("not shown")
    }

    fun BufferedImage.at(x: Int, y: Int) = getRGB(x, y) and 0xFFFFFF

    /** Whether anything but the light tile fill lies in the area. */
    fun BufferedImage.marked(xs: IntRange, ys: IntRange) = xs.any { x -> ys.any { y -> at(x, y) != light } }

    /** The grey level, or -1 for a colour. */
    fun BufferedImage.grey(x: Int, y: Int) = at(x, y).let { if (it shr 16 == it and 0xFF && it shr 8 and 0xFF == it and 0xFF) it and 0xFF else -1 }

    @Test
    fun showsTilesAtTheZoomThatFitsTheWidth() {
        // 512 px for 360 degrees of 256 px tiles is zoom 1: two tiles across, the border between them at x 256.
        val image = paint { it.at(64, 64) == light && it.at(448, 448) == light }
        // Color.GRAY is 0x808080. The server draws it at the edge of each tile, and x 256 is the
        // first column of tile 1.
        assertEquals(0x808080, image.at(256, 64))
        assertEquals(light, image.at(128, 64))
        // Tile x 1, y 1 at zoom 1 covers longitudes 0 to 180 south of the equator.
        assertTrue(requests.any { it.endsWith("/light_all/1/1/1.png") })
    }

    @Test
    fun colorThemeSwitchesBetweenLightAndDarkTiles() {
        paint { it.at(64, 64) == light }
        // A dark theme should switch to tiles from a path containing "dark". The test sees this in
        // the fill colour.
        view.colorTheme.value = ColorTheme(Color.BLACK, Color.WHITE, true)
        paint { it.at(64, 64) == DARK.rgb and 0xFFFFFF }
        assertEquals(Color.WHITE, view.nativeComponent.foreground)
        view.colorTheme.value = ColorTheme(Color.WHITE, Color.BLACK, false)
        paint { it.at(64, 64) == light }
    }

    @Test
    fun blackWhiteTurnsTilesGreyPaleUnderLightAndDarkUnderDark() {
        view.tileEffect.value = TileEffect.BlackWhite
        // The range excludes 255: the pixel must be a real grey, not pure white.
        paint { it.grey(64, 64) in 128..254 }
        view.colorTheme.value = ColorTheme(Color.BLACK, Color.WHITE, true)
        paint { it.grey(64, 64) in 0..127 }
    }

    @Test
    fun tileGridOutlinesAndLabelsEachTile() {
        // With no grid, the top-left corner holds only fill. With the grid, a label appears there
        // and an outline appears at x 1.
        assertFalse(paint { it.at(64, 64) == light }.marked(10..40, 10..20))
        view.drawTileGrid.value = true
        paint { it.at(64, 64) == light && it.marked(10..40, 10..20) && it.at(1, 64) != light }
    }

    @Test
    fun tilesOffDrawsNoTile() {
        view.drawTiles.value = false
        paint { true }
        // The wait gives any tile load time to finish, so a blue pixel means nothing was drawn.
        Thread.sleep(500)
        assertEquals(blue, paint { true }.at(64, 64))
    }

    @Test
    fun wrapRepeatsTilesPast180Degrees() {
        // At zoom 1 the left half of the view spans longitudes -360 to -180. There getTileX gives,
        // for example, floor(-90 / 360 * 2) = -1, which is out of range unless wrap turns it into
        // floorMod(-1, 2) = 1.
        view.screenTransform.x.setWorldRange(-360.0, 0.0)
        assertEquals(blue, paint { it.at(448, 64) == light }.at(64, 64))
        view.wrap.value = true
        paint { it.at(64, 64) == light }
    }

    @Test
    fun anotherTileFactoryReplacesTheOldOneAndTheSameKeepsItsCache() {
        val factory = SwingTileFactory(CartoDBLightTileFactoryInfo())
        view.setTileFactory(factory)
        // The pool is created lazily on the first load, so the size must already be 6 before
        // anything is painted.
        assertEquals(6, factory.threadPoolSize)
        paint { it.at(64, 64) == light }
        val tile = factory.getTile(0, 0, 1, false)
        view.setTileFactory(factory)
        assertSame(tile, factory.getTile(0, 0, 1, false))
        view.setTileFactory(SwingTileFactory(CartoDBLightTileFactoryInfo()))
        // Replacing the factory is expected to clear the old factory's cache, so getTile then
        // builds a new Tile.
        assertNotSame(tile, factory.getTile(0, 0, 1, false))
    }

    @Test
    fun timingShowsHowLongTheMapTookInACorner() {
        // The area checked is the bottom-left corner, 10..60 by 490..502.
        assertFalse(paint { it.at(64, 448) == light }.marked(10..60, 490..502))
        view.isShowTiming = true
        assertTrue(paint { true }.marked(10..60, 490..502))
    }

    @Test
    fun licenceWatermarkShowsOnceInFrontWithTheStatesName() {
        val pane = view.nativeComponent
        // Setting the same model twice must not add listeners or components.
        val listeners = pane.componentListeners.size
        for ((model, text) in listOf(null to "Unregistered version", LicenseModel() to "Unlicensed", LicenseModel("made-up") to "Invalid")) {
            view.setLicenseModel(model)
            view.setLicenseModel(model)
            assertEquals(listeners, pane.componentListeners.size)
            // The two children are the canvas and the watermark panel.
            assertEquals(2, pane.componentCount)
            // JLayeredPane paints index 0 of a layer in front.
            assertSame(view.canvas.nativeComponent, pane.getComponent(1))
            assertEquals(text, ((pane.getComponent(0) as JPanel).getComponent(0) as JLabel).text)
        }
        pane.setSize(600, 400)
        SwingUtilities.invokeAndWait {}
        val panel = pane.getComponent(0)
        // After a resize, the watermark sits centred along the bottom edge.
        assertEquals(400, panel.y + panel.height)
        assertEquals((600 - panel.width) / 2, panel.x)
    }

    @Test
    fun aNewWorldRangeFetchesTilesAtItsZoomAndMovesTheGuideTicks() {
        // The guide is not laid out, so it needs an explicit size before it can be painted.
        val guide = view.xGuide.nativeComponent.apply { setSize(512, 24) }
        // Ticks stand at world multiples of 50 over -180..180 and of 20 over -45..45; world 20 lies at x 370 of the latter.
        val tickAt370 = { BufferedImage(512, 24, BufferedImage.TYPE_INT_RGB).also { guide.paint(it.createGraphics()) }.at(370, 2) != 0 }
        // Over -180..180 the ticks fall at 50 → 327 px and 100 → 398 px, so none falls at 370.
        // Over -45..45, the rough step of 90 / 8 = 11.25 rounds up to 20.
        assertFalse(tickAt370())
        view.screenTransform.x.setWorldRange(-45.0, 45.0)
        assertTrue(tickAt370())
        // 512 px for 90 degrees of 256 px tiles is zoom 3.
        paint { requests.any { it.startsWith("/light_all/3/") } }
    }
}
