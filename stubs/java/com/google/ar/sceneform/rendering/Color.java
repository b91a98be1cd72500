// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Color: an RGBA colour, components 0..1.
package com.google.ar.sceneform.rendering;

public class Color {
    public float r = 1f;
    public float g = 1f;
    public float b = 1f;
    public float a = 1f;

    /** Opaque white. */
    public Color() {}

    public Color(Color c) { set(c.r, c.g, c.b, c.a); }

    public Color(float r, float g, float b) { set(r, g, b, 1f); }

    public Color(float r, float g, float b, float a) { set(r, g, b, a); }

    /** From a packed {@code 0xAARRGGBB} int. */
    public Color(int argb) { set(argb); }

    public void set(int argb) {
        set(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, ((argb >>> 24) & 0xFF) / 255f);
    }

    public void set(float r, float g, float b, float a) { this.r = r; this.g = g; this.b = b; this.a = a; }

    public int toArgb() {
        return (Math.round(a * 255) << 24) | (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Color)) return false;
        Color c = (Color) o;
        return c.r == r && c.g == g && c.b == b && c.a == a;
    }

    @Override
    public int hashCode() { return toArgb(); }

    @Override
    public String toString() { return "Color(" + r + ", " + g + ", " + b + ", " + a + ")"; }
}
