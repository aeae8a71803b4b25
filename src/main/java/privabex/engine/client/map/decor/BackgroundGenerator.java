/*
 * Builds decorative sprite layers for a map background. Each generate method runs a loop that
 * moves a running position forward by random or Transition-driven steps, records one Sprite2 per
 * step, and packs the list into a Layer. Most generators draw from the shared static rng, so their
 * output depends on how many draws earlier calls used up. generateScatter and generateDust make
 * their own SeededRandom from the upper flag instead. generateStreamers and generateSmoke fetch
 * their own bitmap from the engine's image manager, and Layer.getEndPosition reads the last sprite
 * to report where a layer ends.
 */
package privabex.engine.client.map.decor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.map.MapAxisUtil;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.SeededRandom;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

/**
 * Generates various background effects.
 *
 */
public class BackgroundGenerator {

    /** Shared seeded number source used by the generators. */
    private static SeededRandom rng = new SeededRandom(0);

    /**
     * An ordered run of sprites. Each generator appends sprites with non-decreasing positions, so
     * the last array entry is the furthest one.
     */
    static class Layer {

        /**
         * One placed copy of a bitmap, with its own scale, transparency and flags.
         */
        static class Sprite2 {

            PlatformBitmap tile;
            /**
             * Holds the running along-axis coordinate that the generators accumulate (their
             * xOffset or position).
             */
            int position;
            /**
             * Holds the per-sprite sideways shift the generators compute as yOffset; it can be
             * negative.
             */
            int offset;
            float scaleX, scaleY;
            float alpha;
            /**
             * Set from a random or caller-chosen flag in each generator; the rendering code that
             * reads it is not in this class.
             */
            boolean flipped;
            boolean foreground;

            private Sprite2(PlatformBitmap tile, int position, int offset, float scaleX, float scaleY, float alpha, boolean
                    flipped, boolean foreground) {
                this.tile = tile;
                this.position = position;
                this.offset = offset;
                this.scaleX = scaleX;
                this.scaleY = scaleY;
                this.alpha = alpha;
                this.flipped = flipped;
                this.foreground = foreground;
            }

            /**
             * Multiplies the tile's height by scaleX and truncates to int, so a 40-pixel-high tile
             * at scaleX 1.5 gives 60.
             */
            int getScaledWidth() {
                return (int) (tile.getHeight() * scaleX);
            }

            /**
             * Multiplies the tile's width by scaleX and truncates; scaleY is not used here.
             */
            int getScaledHeight() {
                return (int) (tile.getWidth() * scaleX);
            }
        }

        Sprite2[] sprites;

        private Layer(Sprite2[] sprites) {
            this.sprites = sprites;
        }

        /**
         * Adds the last sprite's position to its axis scale times its scaled size, then truncates.
         * For example, horizontally with position 1000, scaleX 2 and getScaledHeight 50, the
         * result is 1000 + 2*50 = 1100. An empty sprites array throws
         * ArrayIndexOutOfBoundsException.
         */
        int getEndPosition(boolean vertical) {
            return (int) (sprites[sprites.length - 1].position + (vertical ? sprites[sprites.length
                                                                                     - 1].scaleY : sprites[sprites.length - 1].scaleX)
                                                                             * (vertical ? sprites[sprites.length - 1]
                                                                                                   .getScaledWidth() : sprites[sprites.length - 1].getScaledHeight()));
        }
    }

    /*
     * @param t The bitmap to use to create the sprites
     * @param upper Whether the sprites are upper (true) or lower (false)
     * @param mirrored Marks all sprites as flipped; for upper sprites it also keeps the vertical offset at 0
     * @param flipped For lower sprites, selects the larger vertical offset
     */
    public static Layer generateBirds(PlatformBitmap t, boolean upper, boolean mirrored, boolean flipped) {
        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();

        int xOffset = 0;
        int yOffset;
        // There are always 20 sprites. Each step uses the draw r from the shared rng: (int)(400 +
        // 800r) for upper sprites and (int)(500 + 1000r) for lower ones, so r = 0.5 moves 800 or
        // 1000.
        for (int i = 0; i < 20; i++) {
            if (upper) {
                xOffset += (int) (400 + rng.nextFloat() * 800);
                yOffset = mirrored ? 0 : -34;
            } else {
                xOffset += (int) (500 + rng.nextFloat() * 1000);
                yOffset = flipped ? -33 : -1;
            }
            // && binds tighter than ||, so lower sprites flip on a coin toss and every sprite
            // flips when mirrored. Short-circuiting means only one of the two coin draws runs per
            // sprite, so each iteration takes two draws from the shared rng.
            list.add(new Layer.Sprite2(t, xOffset, yOffset, 1, 1, 1, !upper && rng.nextFloat() < 0.5 || mirrored,
                    upper && rng.nextFloat() < 0.5));
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }

    public static Layer generateTrees(List<PlatformBitmap> t, boolean upper) {
        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();

        PlatformBitmap tile;
        int yOffset = 0;
        int xOffset = yOffset;
        int repetition;
        // Places 21 clusters. The gap before each cluster is drawn first, and then 3 to 9 trees
        // follow with small gaps of 3 to 9 between them.
        for (int i = 0; i < 21; i++) {
            if (upper) {
                xOffset += (int) (50 + rng.nextFloat() * 125);
            } else {
                xOffset += (int) (60 + rng.nextFloat() * 140);
            }

            // Math.round(r*6)+3 gives, for example, 6 trees when r = 0.5. Because of rounding, the
            // counts 3 and 9 each get half the chance of the counts in between.
            repetition = Math.round(rng.nextFloat() * 6) + 3;
            for (int j = 0; j < repetition; j++) {
                if (j > 0) {
                    xOffset += Math.round(3 + rng.nextFloat() * 6);
                }

                float scale = .85f + rng.nextFloat() * 0.3f;
                // Rounds r*(size-1) to pick a tile, so with 4 tiles and r = 0.9 the index is
                // round(2.7) = 3. The list must not be empty, because get on an empty list throws.
                tile = t.get(Math.round(rng.nextFloat() * (t.size() - 1)));
                yOffset = upper ? 0 : -2;
                list.add(new Layer.Sprite2(tile, xOffset, yOffset, scale, scale, 1, rng.nextFloat() < 0.5, false));
            }
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }

    public static Layer generateBushes(List<PlatformBitmap> t, boolean upper) {
        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();

        PlatformBitmap tile;
        int yOffset = 0;
        int xOffset = yOffset;
        int repetition;
        // Same cluster scheme as generateTrees with wider ranges: 3 to 11 bushes per cluster, gaps
        // of 3 to 11 inside a cluster, and a scale of 0.9 to 1.3.
        for (int i = 0; i < 21; i++) {
            if (upper) {
                xOffset += (int) (40 + rng.nextFloat() * 100);
            } else {
                xOffset += (int) (50 + rng.nextFloat() * 120);
            }

            repetition = Math.round(rng.nextFloat() * 8) + 3;
            for (int j = 0; j < repetition; j++) {
                if (j > 0) {
                    xOffset += Math.round(3 + rng.nextFloat() * 8);
                }

                float scale = .9f + rng.nextFloat() * 0.4f;
                tile = t.get(Math.round(rng.nextFloat() * (t.size() - 1)));
                yOffset = upper ? 0 : -2;
                list.add(new Layer.Sprite2(tile, xOffset, yOffset, scale, scale, 1, rng.nextFloat() < 0.5, false));
            }
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }

    public static Layer generateRain(PlatformBitmap t) {
        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();
        int yOffset;
        float scale, alpha;
        int xOffset = 0, step;

        Layer.Sprite2 sprite;
        // The sprite is placed at the current xOffset before the step is added, so the first drop
        // sits at 0 and each later one lies 25 to 274 further on.
        for (int i = 0; i < 50; i++) {
            yOffset = (int) (150 - rng.nextFloat() * 300);
            scale = (float) (0.1 + rng.nextFloat() * 1.3);
            step = (int) (25 + rng.nextFloat() * 250);
            // Larger drops are fainter, with alpha clamped to at least 0.1. Scale 0.3 gives alpha
            // 0.7, and scale 1.2 gives 1 - 1.2 = -0.2, which becomes 0.1.
            alpha = Math.max(0.1f, Math.min(1, 1 - scale));

            sprite = new Layer.Sprite2(t, xOffset, yOffset, scale, scale, alpha, rng.nextFloat() < 0.5, rng.nextFloat() < 0.5);
            list.add(sprite);
            xOffset += step;
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }

    public static Layer generateTrail(PlatformBitmap tile, boolean upper, boolean mirrored, boolean flipped) {
        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();
        int position = 0;
        float scale;
        int yOffset;
        Layer.Sprite2 sprite = null;
        for (int i = 0; i < 20; i++) {
            scale = 0.7f + rng.nextFloat() * 0.6f;

            // Small random vertical offset that grows with the sprite's scale, on the side chosen by flipped
            yOffset = Math.round((3 + rng.nextFloat()) * scale) * (flipped ? 1 : (-1));

            // The first sprite stays at 0. Each later one moves by the previous sprite's scale
            // times the tile's larger side divided by 1.25, but never less than 10. For example,
            // scale 1.0 with a 100-pixel side moves 80, and the compound assignment truncates the
            // float to int.
            position += sprite == null ? 0 : Math.max(10, (sprite.scaleX * MapAxisUtil.getLargerDimension(tile)) / 1.25f);
            // Upper trails always flip and draw no number; otherwise only wide tiles flip on a
            // coin toss. Likewise, mirrored sets foreground without a draw, and otherwise only
            // tall tiles may become foreground.
            sprite = new Layer.Sprite2(tile, position, yOffset, scale, scale, 1, upper || tile.getWidth() > tile.getHeight()
                    && rng.nextFloat() > 0.5, mirrored || tile.getWidth() < tile.getHeight() && rng.nextFloat() > 0.5);
            list.add(sprite);
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }

    public static Layer generateScatter(Map<String, PlatformBitmap> tiles, boolean upper) {
        List<PlatformBitmap> t = new ArrayList<PlatformBitmap>(tiles.values());
        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();
        // This local generator hides the shared rng, so scatter layers come from seed 0 or 1
        // alone, whatever other generators ran before.
        SeededRandom rng = new SeededRandom(upper ? 0 : 1);

        PlatformBitmap tile;
        int xOffset = 0;
        int yOffset;
        // Makes five sprites per map entry. An empty map skips the loop and returns a layer with
        // no sprites, which getEndPosition cannot handle.
        for (int i = 0; i < tiles.size() * 5; i++) {
            // The int cast happens before the sign is applied, so upper sprites get -10 to -29 and
            // lower sprites get 10 to 29.
            yOffset = (int) (10 + rng.nextFloat() * 20) * (upper ? -1 : 1);
            xOffset += (int) (5 + rng.nextFloat() * 400);
            tile = t.get(Math.round(rng.nextFloat() * (t.size() - 1)));
            Layer.Sprite2 sprite = new Layer.Sprite2(tile, xOffset, yOffset, 1, 1, 1, rng.nextFloat() < 0.5, false);
            list.add(sprite);
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }

    public static Layer generateDust(Map<String, PlatformBitmap> tiles, boolean upper) {
        List<PlatformBitmap> t = new ArrayList<PlatformBitmap>(tiles.values());
        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();
        SeededRandom rng = new SeededRandom(upper ? 0 : 1);

        PlatformBitmap tile;
        int xOffset = 0;
        int yOffset;
        float scale, alpha;
        // Makes twenty sprites per map entry, using the same local seeding as generateScatter. The
        // step can truncate to 0, so several specks may share one position, and every speck is
        // marked foreground.
        for (int i = 0; i < tiles.size() * 20; i++) {
            yOffset = (int) (5 + rng.nextFloat() * 35) * (upper ? -1 : 1);
            xOffset += (int) (0 + rng.nextFloat() * 70);
            tile = t.get(Math.round(rng.nextFloat() * (t.size() - 1)));
            alpha = 0.5f + rng.nextFloat() * 0.15f;
            scale = 0.35f + rng.nextFloat() * 0.2f;

            Layer.Sprite2 sprite = new Layer.Sprite2(tile, xOffset, yOffset, scale, scale, alpha, rng.nextFloat() < 0.5, true);
            list.add(sprite);
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }

    public static Layer generateClouds(PlatformBitmap t) {
        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();

        int xOffset = 0;
        int yOffset;

        // There are 20 clouds spaced 600 to 1399 apart. The first cloud is already offset by one
        // step, unlike generateRain where the first drop sits at 0.
        for (int i = 0; i < 20; i++) {
            yOffset = (int) (75 - rng.nextFloat() * 150);

            xOffset += (int) (600 + rng.nextFloat() * 800);
            list.add(new Layer.Sprite2(t, xOffset, yOffset, 1, 1, 1, rng.nextFloat() < 0.5, rng.nextFloat() < 0.5));
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }

    public static Layer generateLeaves(PlatformBitmap t) {
        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();
        int yOffset;
        float scale, alpha;
        int xOffset = 0, step;

        Layer.Sprite2 sprite;
        // Unlike generateRain, alpha here is drawn separately from scale, from 0.5 up to 1.0, so
        // small leaves are not made fainter.
        for (int i = 0; i < 50; i++) {
            yOffset = (int) (100 - rng.nextFloat() * 200);
            scale = rng.nextFloat() * 0.8f + 0.2f;
            step = (int) (5 + rng.nextFloat() * 800);
            alpha = rng.nextFloat() * 0.5f + 0.5f;

            sprite = new Layer.Sprite2(t, xOffset, yOffset, scale, scale, alpha, rng.nextFloat() < 0.5, rng.nextFloat() < 0.5);
            list.add(sprite);
            xOffset += step;
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }

    public static Layer generateStreamers() {
        float definedScale = 2.75f;
        // Takes the bitmap from the engine's image manager by the name built in the char array,
        // instead of from a parameter like the other generators.
        PlatformBitmap t = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{(char) (int) Math.abs(47L), 'g', 'f', (char) (int) Math.abs(120.0), '/',
                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0), 'x', (char) Math.abs(95), 'u',
                (char) Math.abs(110), 'p', (char) (int) Math.abs(97L), (char) Math.abs(99), 'k',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) Math.abs(47),
                (char) (int) Math.abs(117.0), (char) Math.abs(110), (char) Math.abs(112), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0), 'e', 'd', '-', (char) (int) Math.abs(109.0),
                (char) Math.abs(97), (char) (int) Math.abs(112L), (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(47L), 'd', (char) (int) Math.abs(101.0), (char) (int) Math.abs(102L),
                (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(110L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0F), 'b', 'r',
                (char) (int) Math.abs(117.0), 's', (char) (int) Math.abs(104.0), (char) (int) Math.abs(95.0),
                (char) (int) Math.abs(100L), 'a', 'r', (char) (int) Math.abs(107.0), '.', (char) (int) Math.abs(112L),
                'n', 'g'}));

        Transition alpha = new Transition(0.25, 0.7, 6, -1, Easing.LINEAR);
        Transition scale = new Transition(0.5, 1.3, 10, 1, Easing.BOUNCE_IN);
        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();
        int xOffset = 0;

        Layer.Sprite2 previous = null;
        // The number of sprites is set by how many steps scale needs to report finished. alpha is
        // stepped in lockstep and does not affect when the loop ends.
        while (!scale.isFinished()) {
            // Each streamer moves by the previous sprite's scaled width divided by 2.75. For
            // example, scaleX 1.1 and width 110 move 44, and the result truncates to int.
            xOffset += previous == null ? 0 : (previous.scaleX * t.getWidth()) / definedScale;

            previous = new Layer.Sprite2(t, xOffset, 0, (float) scale.getValue(), (float) scale.getValue(), (float) alpha.getValue(), false, false);
            list.add(previous);
            scale.step();
            alpha.step();
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }

    public static Layer generateSmoke() {
        PlatformBitmap t = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102), (char) Math.abs(120), '/',
                'g', 'f', (char) (int) Math.abs(120L), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(117L),
                (char) (int) Math.abs(110L), (char) Math.abs(112), 'a', (char) (int) Math.abs(99.0), 'k',
                (char) Math.abs(101), (char) (int) Math.abs(100L), '/', 'u', (char) Math.abs(110),
                (char) (int) Math.abs(112.0F), (char) Math.abs(97), 'c', (char) (int) Math.abs(107.0F), 'e',
                (char) (int) Math.abs(100L), (char) Math.abs(45), 'm', (char) (int) Math.abs(97L), 'p', 's',
                (char) (int) Math.abs(47.0), 'd', 'e', (char) Math.abs(102), 'o', (char) (int) Math.abs(114.0),
                (char) Math.abs(109), 'a', 't', (char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110L),
                (char) Math.abs(115), (char) (int) Math.abs(47.0), (char) (int) Math.abs(98L),
                (char) (int) Math.abs(114.0), 'u', (char) (int) Math.abs(115.0), (char) (int) Math.abs(104L), '_',
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F),
                (char) Math.abs(107), (char) (int) Math.abs(46.0), (char) (int) Math.abs(112.0), (char) Math.abs(110),
                'g'}));

        List<Layer.Sprite2> list = new ArrayList<Layer.Sprite2>();
        int xOffset = 0;
        int yOffset;
        double scale, alpha;
        int step, randomOffset;

        Transition da, ds;
        // Builds 5 puffs. Each one starts 75 to 274 past where the previous puff's trail ended,
        // and the gap starts from 0 for the first puff.
        for (int i = 0; i < 5; i++) {
            randomOffset = (int) (75 + rng.nextFloat() * 200);
            yOffset = (int) (50 - rng.nextFloat() * 100);
            scale = 0.5 + rng.nextFloat() * 1.0;
            alpha = 0.3 + rng.nextFloat() * 0.4;
            step = (int) (15 + rng.nextFloat() * 20);

            // Both Transitions are derived from this puff's random alpha and scale, so each puff
            // fades and grows within its own range.
            da = new Transition(alpha * 0.1, alpha * 0.4, 5, -1, Easing.LINEAR);
            ds = new Transition(scale * 0.5, scale * 1.5, 10, 1, rng.nextFloat() > 0.5 ? Easing.BACK_OUT : Easing.BOUNCE_OUT);

            xOffset += randomOffset;
            outer:
            while (true) {
                // The sprite is added before the finished test, so a sprite is also made for the
                // final scale value. xOffset moves by step only between sprites of the same puff.
                list.add(new Layer.Sprite2(t, xOffset, yOffset, (float) ds.getValue(), (float) ds.getValue(), (float) da.getValue(), false, false));

                if (ds.isFinished()) {
                    break outer;
                }

                ds.step();
                da.step();
                xOffset += (step);
            }
        }

        return new Layer(list.toArray(new Layer.Sprite2[list.size()]));
    }
}
