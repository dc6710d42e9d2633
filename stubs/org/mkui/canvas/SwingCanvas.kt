// Stand-in for the mkui canvas: a Swing component that paints its active layers in order.
package org.mkui.canvas

import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent
import org.mkui.geom.Rectangle
import org.mkui.graphics.AbstractIDrawing
import org.mkui.graphics.SwingIGraphics

class SwingCanvas {
    private val layers = mutableListOf<AbstractIDrawing>()

    val nativeComponent: JComponent = object : JComponent() {
        override fun paintComponent(g: Graphics) {
            for (layer in layers.filter { it.isActive }) {
                val graphics = g.create() as Graphics2D
                layer.draw(SwingIGraphics(graphics), null, width.toDouble(), height.toDouble(), Rectangle(0, 0, width, height))
                graphics.dispose()
            }
        }
    }

    fun addLayer(layer: AbstractIDrawing) {
        layers += layer
    }

    fun clearLayers() = layers.clear()

    fun redraw() = nativeComponent.repaint()

    fun refresh() = nativeComponent.repaint()
}
