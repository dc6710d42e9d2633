// Stand-in for the mkui colour theme.
package org.mkui.graphics.colortheme

import java.awt.Color

class ColorTheme(var background: Color, var foreground: Color, val isDark: Boolean)
