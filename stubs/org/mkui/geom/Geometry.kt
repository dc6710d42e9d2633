// Stand-in for the mkui geometry: rectangles keep their corners as given, nothing is normalised.
package org.mkui.geom

import kotlin.math.roundToInt

class Point2D(val x: Double, val y: Double)

class Rectangle(val x: Double, val y: Double, val width: Double, val height: Double) {
    constructor(x: Int, y: Int, width: Int, height: Int) : this(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble())

    val minX get() = x
    val maxX get() = x + width
    val minY get() = y
    val maxY get() = y + height
    val ix get() = x.roundToInt()
    val iy get() = y.roundToInt()
    val iwidth get() = maxX.roundToInt() - ix
    val iheight get() = maxY.roundToInt() - iy
}
