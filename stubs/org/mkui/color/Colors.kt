// Stand-in for the mkui colour helpers.
package org.mkui.color

import java.awt.Color

fun colorOf(r: Int, g: Int, b: Int, a: Int) = Color(r, g, b, a)
