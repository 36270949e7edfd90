/*
 * Picks a readable adjective-noun name that is not in the given set. If repeated draws keep
 * colliding, it falls back to a random suffix.
 */
package uk.j4m.common;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;

public final class SlugGenerator {
    private static final String[] ADJECTIVES = {
            "slow", "big", "jade", "last", "silent", "quick", "lucky", "fresh", "brave", "soft",
            "warm", "blue", "tiny", "open", "magic", "sunny", "calm", "nova", "mint", "clear"
    };
    private static final String[] NOUNS = {
            "turtle", "candle", "camera", "try", "river", "portal", "lan", "cube", "craft", "stone",
            "cloud", "spark", "world", "bridge", "orbit", "pixel", "meadow", "signal", "comet", "map"
    };
    private static final SecureRandom RANDOM = new SecureRandom();

    private SlugGenerator() {
    }

    public static String randomSlug(Set<String> unavailable) {
        // With 20 adjectives and 20 nouns there are 400 pairs. Up to 200 random draws are tried,
        // and the same pair may be drawn more than once.
        for (int attempt = 0; attempt < 200; attempt++) {
            String adjective = ADJECTIVES[RANDOM.nextInt(ADJECTIVES.length)];
            String noun = NOUNS[RANDOM.nextInt(NOUNS.length)];
            String slug = adjective + "-" + noun;
            if (!unavailable.contains(slug)) {
                return slug;
            }
        }
        // The fallback, jade- plus a random unsigned long in base 36, is not checked against
        // unavailable.
        return "jade-" + Long.toUnsignedString(RANDOM.nextLong(), 36).toLowerCase(Locale.ROOT);
    }
}
