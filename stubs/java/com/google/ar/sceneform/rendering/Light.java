// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Light: a light as data (type, colour, intensity, ...).
package com.google.ar.sceneform.rendering;

public class Light {
    public enum Type { POINT, DIRECTIONAL, SPOTLIGHT, FOCUSED_SPOTLIGHT }

    private final Type type;
    private Color color;
    private float intensity;
    private float colorTemperature;
    private final boolean castShadows;
    private final float falloffRadius;
    private final float innerConeAngle;
    private final float outerConeAngle;

    private Light(Builder b) {
        type = b.type;
        color = new Color(b.color);
        intensity = b.intensity;
        colorTemperature = b.colorTemperature;
        castShadows = b.castShadows;
        falloffRadius = b.falloffRadius;
        innerConeAngle = b.innerConeAngle;
        outerConeAngle = b.outerConeAngle;
    }

    public static Builder builder(Type type) { return new Builder(type); }

    public Type getType() { return type; }

    public Color getColor() { return new Color(color); }

    public void setColor(Color color) { this.color = new Color(color); }

    public float getIntensity() { return intensity; }

    public void setIntensity(float intensity) { this.intensity = intensity; }

    public float getColorTemperature() { return colorTemperature; }

    /**
     * This only stores the number and leaves the colour as it was. Sceneform's Light turns the
     * temperature into an RGB colour and sets that instead.
     */
    public void setColorTemperature(float temperature) { colorTemperature = temperature; }

    public boolean isShadowCastingEnabled() { return castShadows; }

    public float getFalloffRadius() { return falloffRadius; }

    public float getInnerConeAngle() { return innerConeAngle; }

    public float getOuterConeAngle() { return outerConeAngle; }

    public static final class Builder {
        private final Type type;
        private Color color = new Color();
        private float intensity = 2500f;
        private float colorTemperature = 6500f;
        private boolean castShadows;
        private float falloffRadius = 10f;
        private float innerConeAngle = 0.5f;
        private float outerConeAngle = 0.6f;

        private Builder(Type type) { this.type = type; }

        public Builder setColor(Color color) { this.color = new Color(color); return this; }

        public Builder setIntensity(float intensity) { this.intensity = intensity; return this; }

        /**
         * Like Light's setter, this leaves the colour unchanged, unlike Sceneform.
         */
        public Builder setColorTemperature(float temperature) { colorTemperature = temperature; return this; }

        public Builder setShadowCastingEnabled(boolean enabled) { castShadows = enabled; return this; }

        public Builder setFalloffRadius(float radius) { falloffRadius = radius; return this; }

        public Builder setInnerConeAngle(float angle) { innerConeAngle = angle; return this; }

        public Builder setOuterConeAngle(float angle) { outerConeAngle = angle; return this; }

        public Light build() { return new Light(this); }
    }
}
