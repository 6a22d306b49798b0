/*
 * Function object that builds a new ReusableBitmap each time it is invoked.
 */
package app.screenshot.providers

import app.screenshot.render.ReusableBitmap

object BitmapHolderFactory : () -> ReusableBitmap by { ReusableBitmap() }
