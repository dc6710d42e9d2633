// Stand-in for the mkui labels: a JLabel whose centred text gets an outline in its background colour.
package org.mkui.labeling

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JLabel

interface EnhancedLabel {
    enum class Effect { Outline }
}

class EnhancedJLabel : JLabel(), EnhancedLabel {
    var effect: EnhancedLabel.Effect? = null
    var effectOpacity = 1f

    init {
        horizontalAlignment = CENTER
    }

    override fun paintComponent(g: Graphics) {
        if (effect == EnhancedLabel.Effect.Outline) {
            val g2 = g.create() as Graphics2D
            val metrics = g2.getFontMetrics(font)
            val x = (width - metrics.stringWidth(text)) / 2f
            val y = (height - metrics.height) / 2f + metrics.ascent
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, effectOpacity)
            g2.color = background
            g2.stroke = BasicStroke(4f)
            g2.draw(font.createGlyphVector(g2.fontRenderContext, text).getOutline(x, y))
            g2.dispose()
        }
        super.paintComponent(g)
    }
}
