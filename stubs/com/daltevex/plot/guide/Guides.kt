// Stand-in for the daltevex plot guides: number axes that tick their transform's world range.
package com.daltevex.plot.guide

import com.daltevex.common.transform.OneDScreenTransform
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JComponent
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

interface Guide {
    val nativeComponent: JComponent

    enum class Type { Left }
}

/** Ticks of 1, 2 or 5 times a power of ten, about eight over the range, each with its number. */
abstract class NumberAxisGuide(private val transform: OneDScreenTransform, private val vertical: Boolean) : Guide {

    override val nativeComponent: JComponent = object : JComponent() {
        override fun paintComponent(g: Graphics) {
            val low = min(transform.min, transform.max)
            val high = max(transform.min, transform.max)
            val rough = (high - low) / 8
            val magnitude = 10.0.pow(floor(log10(rough)))
            val step = magnitude * listOf(1, 2, 5, 10).first { it * magnitude >= rough }
            val metrics = g.fontMetrics
            for (k in ceil(low / step).toLong()..floor(high / step).toLong()) {
                val label = "%.${max(0, ceil(-log10(step)).toInt())}f".format(k * step)
                val at = transform.worldToScreen(k * step).roundToInt()
                if (vertical) {
                    g.drawLine(width - 5, at, width, at)
                    g.drawString(label, width - 8 - metrics.stringWidth(label), at + metrics.ascent / 2)
                } else {
                    g.drawLine(at, 0, at, 5)
                    g.drawString(label, at - metrics.stringWidth(label) / 2, 6 + metrics.ascent)
                }
            }
        }
    }

    init {
        nativeComponent.preferredSize = if (vertical) Dimension(56, 0) else Dimension(0, 24)
        transform.addScreenTransformListener { nativeComponent.repaint() }
    }
}

class SwingXNumberOneDScreenTransformAxisGuide(transform: OneDScreenTransform) : NumberAxisGuide(transform, false)

/** [type] Left: the numbers stand left of the ticks. */
class SwingYNumberOneDScreenTransformAxisGuide(val type: Guide.Type, transform: OneDScreenTransform) : NumberAxisGuide(transform, true)
