/*
 * A tile's grid position and image; the fields are volatile because loader threads write them and
 * other threads read them.
 */
package com.cartoplot.tile

import java.awt.image.BufferedImage

class Tile(val x: Int, val y: Int, val zoom: Int) {
    @Volatile
    var image: BufferedImage? = null

    @Volatile
    var isLoaded = false
}

interface TileListener {
    fun tileLoaded(tile: Tile)
}
