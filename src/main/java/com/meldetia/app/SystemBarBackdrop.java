/*
 * A flat backdrop for the system bars that callers recolor or resize through setters, each of
 * which redraws it. It ignores alpha and color filters and always reports itself opaque.
 */
package com.meldetia.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Fills with the top color and paints a bottom band, as tall as the bottom inset, in the bottom color. */
final class SystemBarBackdrop extends Drawable {
  private final Paint paint = new Paint();
  private int topColor;
  private int bottomColor;
  private int bottomInset;

  SystemBarBackdrop(int topColor, int bottomColor) {
    this.topColor = topColor;
    this.bottomColor = bottomColor;
  }

  void colors(int topColor, int bottomColor) {
    this.topColor = topColor;
    this.bottomColor = bottomColor;
    invalidateSelf();
  }

  void bottomInset(int bottomInset) {
    this.bottomInset = bottomInset;
    invalidateSelf();
  }

  /**
   * drawColor fills the whole clip, and the band is then drawn over it. For example, bounds bottom
   * 2000 with inset 120 paints rows 1880 to 2000; an inset of 0 draws nothing.
   */
  @Override public void draw(Canvas canvas) {
    canvas.drawColor(topColor);
    paint.setColor(bottomColor);
    canvas.drawRect(getBounds().left, getBounds().bottom - bottomInset, getBounds().right, getBounds().bottom, paint);
  }

  @Override public void setAlpha(int alpha) {}
  @Override public void setColorFilter(ColorFilter colorFilter) {}
  @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
