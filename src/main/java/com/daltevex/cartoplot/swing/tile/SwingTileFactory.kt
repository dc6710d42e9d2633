package com.daltevex.cartoplot.swing.tile

import com.cartoplot.tile.Tile
import com.cartoplot.tile.TileFactoryInfo
import com.cartoplot.tile.TileListener
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Loads and caches the tiles of [info] on a pool of [threadPoolSize] threads, and tells each
 * listener when a tile has loaded.
 */
open class SwingTileFactory(val info: TileFactoryInfo) {
    var threadPoolSize = 4
    private val pool by lazy { Executors.newFixedThreadPool(threadPoolSize) { Thread(it).apply { isDaemon = true } } }
    private val cache = ConcurrentHashMap<String, Tile>()
    private val listeners = CopyOnWriteArrayList<TileListener>()

    /** The tile, loading it if new; null outside the tile range. With [wrap], x is taken modulo 2^zoom. */
    fun getTile(x: Int, y: Int, zoom: Int, wrap: Boolean): Tile? {
        val count = 1 shl zoom
        val tileX = if (wrap) Math.floorMod(x, count) else x
        if (tileX !in 0 until count || y !in 0 until count) return null
        return cache.computeIfAbsent("$zoom/$tileX/$y") { Tile(tileX, y, zoom).also { pool.execute { load(it) } } }
    }

    private fun load(tile: Tile) {
        tile.image = createImage(URL(info.getTileUrl(tile.x, tile.y, tile.zoom)).readBytes())
        tile.isLoaded = true
        listeners.forEach { it.tileLoaded(tile) }
    }

    @Throws(IOException::class)
    open fun createImage(imageBytes: ByteArray): BufferedImage? = ImageIO.read(ByteArrayInputStream(imageBytes))

    fun clearCache() = cache.clear()

    fun addTileListener(listener: TileListener) {
        listeners += listener
    }

    fun removeTileListener(listener: TileListener) {
        listeners -= listener
    }
}
