// Stand-in for the mkui drawing layer: a layer draws through IGraphics, which Swing backs with a Graphics2D.
package org.mkui.graphics

import java.awt.Color
import java.awt.Graphics2D
import org.mkui.geom.Point2D
import org.mkui.geom.Rectangle

interface IGraphics {
    var color: Color
    fun drawRectange(x: Int, y: Int, width: Int, height: Int)
}

class SwingIGraphics(val context: Graphics2D) : IGraphics {
    override var color: Color
        get() = context.color
        set(value) {
            context.color = value
        }

    override fun drawRectange(x: Int, y: Int, width: Int, height: Int) = context.drawRect(x, y, width, height)
}

abstract class AbstractIDrawing {
    open val isActive get() = true

    abstract fun draw(g: IGraphics, point: Point2D?, width: Double, height: Double, clipBounds: Rectangle)
}
