// Stand-in for the daltevex common transform library: world ranges mapped linearly onto screen sizes.
package com.daltevex.common.transform

import org.mkui.geom.Rectangle

class ScreenTransformEvent(val source: OneDScreenTransform)

fun interface ScreenTransformListener {
    fun transformChanged(event: ScreenTransformEvent)
}

/** Maps the world range [min]..[max] onto 0..[screenSize]; [flipped] puts [max] at screen 0. */
class OneDScreenTransform(min: Double, max: Double, private val flipped: Boolean) {
    var min = min
        private set
    var max = max
        private set
    var screenSize = 1
        set(value) {
            field = value
            fire()
        }
    private val listeners = mutableListOf<ScreenTransformListener>()

    fun setWorldRange(min: Double, max: Double) {
        this.min = min
        this.max = max
        fire()
    }

    fun addScreenTransformListener(listener: ScreenTransformListener) {
        listeners += listener
    }

    private fun fire() = listeners.forEach { it.transformChanged(ScreenTransformEvent(this)) }

    fun worldToScreen(world: Double): Double {
        val screen = (world - min) / (max - min) * screenSize
        return if (flipped) screenSize - screen else screen
    }

    fun screenToWorld(screen: Double) = min + (if (flipped) screenSize - screen else screen) / screenSize * (max - min)
}

/** Two axes. Rectangles keep their corners: a flipped axis turns a positive height negative and back. */
class ScreenTransform(val x: OneDScreenTransform, val y: OneDScreenTransform) {

    fun addScreenTransformListener(listener: ScreenTransformListener) {
        x.addScreenTransformListener(listener)
        y.addScreenTransformListener(listener)
    }

    fun screenToWorld(rect: Rectangle) = map(rect, x::screenToWorld, y::screenToWorld)

    fun worldToScreen(rect: Rectangle) = map(rect, x::worldToScreen, y::worldToScreen)

    private fun map(rect: Rectangle, fx: (Double) -> Double, fy: (Double) -> Double): Rectangle {
        val minX = fx(rect.minX)
        val minY = fy(rect.minY)
        return Rectangle(minX, minY, fx(rect.maxX) - minX, fy(rect.maxY) - minY)
    }
}
