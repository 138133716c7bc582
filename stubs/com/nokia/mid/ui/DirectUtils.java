/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. The phone's
 * direct-graphics extension is not rebuilt here: the plain Graphics is handed back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static Object getDirectGraphics(Graphics g) {
        return g;
    }
}
