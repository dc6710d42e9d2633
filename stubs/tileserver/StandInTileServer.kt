// Stand-in for the OpenStreetMap and CARTO tile servers, which can't be reached here. It renders
// each requested /.../z/x/y.png as a plain tile: a fill (dark when the path names a dark style),
// the tile's border and its "z/x/y". Outside the tile range it answers 404.
package tileserver

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

val LIGHT = Color(242, 239, 233)
val DARK = Color(38, 38, 52)

/** Starts the server on localhost; [requests] gathers each path asked for. */
fun startTileServer(port: Int, requests: MutableList<String> = CopyOnWriteArrayList()): HttpServer {
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/") { exchange ->
        val path = exchange.requestURI.path
        requests += path
        val (z, x, y) = Regex("(\\d+)/(\\d+)/(\\d+)\\.png$").find(path)?.destructured?.toList()?.map(String::toInt) ?: listOf(0, -1, -1)
        if (x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = if ("dark" in path) DARK else LIGHT
            g.fillRect(0, 0, 256, 256)
            g.color = Color.GRAY
            g.drawRect(0, 0, 255, 255)
            g.drawString("$z/$x/$y", 110, 132)
            val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.write(png)
        }
        exchange.close()
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startTileServer(args.firstOrNull()?.toInt() ?: 8090)
    println("Stand-in tile server on http://localhost:${server.address.port}")
}
