/* Stand-in for the Bukkit API (org.bukkit.FireworkEffect): an effect and its builder. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final List<Color> colors, fadeColors;
    private final boolean flicker, trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fadeColors, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = colors;
        this.fadeColors = fadeColors;
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() { return new Builder(); }

    public Type getType() { return type; }

    public List<Color> getColors() { return colors; }

    public List<Color> getFadeColors() { return fadeColors; }

    public boolean hasFlicker() { return flicker; }

    public boolean hasTrail() { return trail; }

    @Override
    public String toString() {
        return type + " colors=" + colors + " fade=" + fadeColors + " flicker=" + flicker + " trail=" + trail;
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>(), fadeColors = new ArrayList<>();
        private boolean flicker, trail;

        public Builder with(Type type) { this.type = type; return this; }

        /**
         * This accepts null, whereas Bukkit's builder rejects a null colour with
         * IllegalArgumentException; the varargs and Iterable overloads are absent too.
         */
        public Builder withColor(Color color) { colors.add(color); return this; }

        public Builder withFade(Color color) { fadeColors.add(color); return this; }

        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }

        public Builder trail(boolean trail) { this.trail = trail; return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect must have at least one color");
            return new FireworkEffect(type, List.copyOf(colors), List.copyOf(fadeColors), flicker, trail);
        }
    }
}
