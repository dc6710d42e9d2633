package com.daltevex.cartoplot.swing

import com.daltevex.license.LicenseModel
import java.awt.image.BufferedImage
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import tileserver.LIGHT
import tileserver.startTileServer

class SwingCartoPlotViewTest {
    companion object {
        val requests = CopyOnWriteArrayList<String>()
        private val server = startTileServer(0, requests)

        @JvmStatic @BeforeAll
        fun pointTilesAtStandIn() {
            System.setProperty("cartoplot.tiles", "http://localhost:${server.address.port}")
        }

        @JvmStatic @AfterAll
        fun stop() = server.stop(0)
    }

    // Joined as the example joins it: inside a parent, with the stand-in licence model, 512 x 512.
    val view = SwingCartoPlotView<Any, Any, Any>().apply {
        JPanel().add(nativeComponent)
        setLicenseModel(LicenseModel())
        nativeComponent.setSize(512, 512)
        nativeComponent.doLayout()
        SwingUtilities.invokeAndWait {}
    }

    /** Paints the view until [shown] holds of the image, while tiles load. */
    fun paint(shown: (BufferedImage) -> Boolean): BufferedImage {
        repeat(100) {
            val image = BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB)
            view.nativeComponent.paint(image.createGraphics())
            if (shown(image)) return image
            Thread.sleep(50)
        }
        throw AssertionError("not shown")
    }

    fun BufferedImage.at(x: Int, y: Int) = getRGB(x, y) and 0xFFFFFF

    @Test
    fun showsTilesAtTheZoomThatFitsTheWidth() {
        // 512 px for 360 degrees of 256 px tiles is zoom 1: two tiles across, the border between them at x 256.
        val image = paint { it.at(64, 64) == LIGHT.rgb and 0xFFFFFF && it.at(448, 448) == LIGHT.rgb and 0xFFFFFF }
        assertEquals(0x808080, image.at(256, 64))
        assertEquals(LIGHT.rgb and 0xFFFFFF, image.at(128, 64))
        assertTrue(requests.any { it.endsWith("/light_all/1/1/1.png") })
    }
}
