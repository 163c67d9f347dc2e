// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a seeded random source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed); // the same linear congruential generator as the game's legacy source
        return new RandomSource() {
            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }
        };
    }

    float nextFloat();

    int nextInt(int bound);
}
