import com.daltevex.cartoplot.swing.SwingCartoPlotView
import com.daltevex.license.LicenseModel
import java.awt.BorderLayout
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities

/** Opens the map with its y guide at the left and its x guide below. */
fun main() = SwingUtilities.invokeLater {
    val view = SwingCartoPlotView<Any, Any, Any>()
    view.setLicenseModel(LicenseModel())
    val map = JPanel(BorderLayout())
    map.add(view.nativeComponent, BorderLayout.CENTER)
    map.add(view.xGuide.nativeComponent, BorderLayout.SOUTH)
    val frame = JFrame("cartoplot")
    frame.add(map, BorderLayout.CENTER)
    frame.add(view.yGuide.nativeComponent, BorderLayout.WEST)
    frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    frame.setSize(800, 600)
    frame.isVisible = true
}
