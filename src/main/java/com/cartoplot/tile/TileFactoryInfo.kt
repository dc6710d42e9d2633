package com.cartoplot.tile

/**
 * A tile service: zoom range and tile URLs. The system property `cartoplot.tiles`, such as
 * http://localhost:8090, replaces the scheme and host of every tile URL.
 */
open class TileFactoryInfo(val minimumZoomLevel: Int, val maximumZoomLevel: Int, private val baseUrl: String) {
    val tileSize = 256

    fun getTileUrl(x: Int, y: Int, zoom: Int): String {
        val base = System.getProperty("cartoplot.tiles")?.let { baseUrl.replace(Regex("^\\w+://[^/]+"), it) } ?: baseUrl
        return "$base/$zoom/$x/$y.png"
    }
}

class OSMTileFactoryInfo : TileFactoryInfo(0, 19, "https://tile.openstreetmap.org")

class CartoDBLightTileFactoryInfo : TileFactoryInfo(0, 20, "https://basemaps.cartocdn.com/light_all")

class CartoDBDarkTileFactoryInfo : TileFactoryInfo(0, 20, "https://basemaps.cartocdn.com/dark_all")
