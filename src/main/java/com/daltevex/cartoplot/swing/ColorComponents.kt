/*
 * Lets a Color be destructured as val (r, g, b, a) = color.
 */
package com.daltevex.cartoplot.swing

import java.awt.Color

operator fun Color.component1() = red
operator fun Color.component2() = green
operator fun Color.component3() = blue
operator fun Color.component4() = alpha
