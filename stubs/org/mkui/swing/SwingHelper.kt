// Stand-in for the mkui Swing helpers.
package org.mkui.swing

import java.awt.Component

object SwingHelper {
    /** Gives [child] its preferred size, centred at the bottom of [parent]. */
    fun centerBottom(parent: Component, child: Component?) {
        val size = child?.preferredSize ?: return
        child.setBounds((parent.width - size.width) / 2, parent.height - size.height, size.width, size.height)
    }
}
