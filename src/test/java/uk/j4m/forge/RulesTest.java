/*
 * Unit checks of config fallbacks and clamping, the invite, whitelist and blacklist rules, saving
 * settings to a file, and word wrapping. A game instance is created once before all tests, so
 * settings files land under the temporary game directory and wrap has a font to measure with.
 */
package uk.j4m.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.j4m.mod.J4mcConfig;

class RulesTest {
    @TempDir
    static Path gameDirectory;

    @BeforeAll
    static void game() {
        // Settings load and save under this directory (see the config/j4mc.properties path below),
        // and the font used by wrap comes from this instance.
        new Minecraft("alice", gameDirectory.toFile(), "en_us");
    }

    @Test
    void configFallsBackAndClamps() {
        // Blank host, zero port, zero players and null token fall back: relay.example, 25566, 1
        // player and an empty token.
        J4mcConfig config = new J4mcConfig(" ", 0, 0, true, false, null);
        assertEquals("relay.example", config.relayHost());
        assertEquals(25566, config.relayTunnelPort());
        assertEquals(1, config.maxPlayers());
        assertEquals("", config.selfToken());
        J4mcConfig high = new J4mcConfig("relay.test", 70000, 100, true, false, "");
        // A port of 70000 is kept as given, while 100 players is clamped down to 64.
        assertEquals(70000, high.relayTunnelPort());
        assertEquals(64, high.maxPlayers());
    }

    @Test
    void inviteModesAndTheLicensedDemand() {
        J4mcInviteSettings settings = new J4mcInviteSettings();
        // Names are trimmed and compared without case, so " Mallory " blocks "MALLORY".
        settings.addBlacklist(" Mallory ");
        settings.addWhitelist("Bob", false);
        assertFalse(settings.acceptsInvite("MALLORY", false, true));
        assertTrue(settings.acceptsInvite("eve", false, false));
        // With the second argument true and the third false, an invite is refused; the same call
        // is checked again after all mode steps.
        assertFalse(settings.acceptsInvite("eve", true, false));
        boolean[][] expected = {
                // OFF_ALL, WHITELIST_ONLY, OFF_UNLICENSED, ALL: whitelisted unlicensed, stranger unlicensed, stranger licensed
                {false, false, false}, {true, false, false}, {false, false, true}, {true, true, true}};
        // Each row is checked after one more nextInviteMode step from the default; bob is
        // whitelisted unlicensed and eve is a stranger. For example, in the second row only bob
        // passes.
        for (boolean[] mode : expected) {
            settings.nextInviteMode();
            assertEquals(mode[0], settings.acceptsInvite("bob", false, false), settings.inviteMode().name());
            assertEquals(mode[1], settings.acceptsInvite("eve", false, false), settings.inviteMode().name());
            assertEquals(mode[2], settings.acceptsInvite("eve", false, true), settings.inviteMode().name());
        }
        assertFalse(settings.acceptsInvite("eve", true, false));
    }

    @Test
    void whitelistWithLicense() {
        J4mcInviteSettings settings = new J4mcInviteSettings();
        // A licensed-only entry admits bob only when the third argument is true.
        settings.addWhitelist("Bob", true);
        assertFalse(settings.whitelistAllows("bob", false));
        assertTrue(settings.whitelistAllows(" BOB", true));
        // Adding bob again without the flag widens the same entry, so an unlicensed bob passes
        // too.
        settings.addWhitelist("bob", false);
        assertTrue(settings.whitelistAllows("bob", false));
        // A blank name is ignored, and the set holds one lowercased entry.
        settings.addWhitelist("  ", false);
        assertEquals(Set.of("bob"), settings.whitelist());
        // Removal ignores case and returns true; afterwards bob is not allowed even as licensed.
        assertTrue(settings.removeWhitelist("Bob"));
        assertFalse(settings.whitelistAllows("bob", true));
    }

    @Test
    void settingsAreSavedInTheGameFolderAndReadBack() throws Exception {
        Path file = gameDirectory.resolve("config/j4mc.properties");
        // Deleting the file makes load start from the defaults, ALL_EXCEPT_BLACKLIST for invites.
        Files.deleteIfExists(file);
        J4mcInviteSettings settings = J4mcInviteSettings.load();
        assertEquals(J4mcInviteSettings.InviteMode.ALL_EXCEPT_BLACKLIST, settings.inviteMode());
        settings.nextInviteMode();
        // Five join-mode steps from the default end on ANYONE_WITH_IP, as the reload below
        // confirms.
        for (int step = 0; step < 5; step++) {
            settings.nextJoinMode();
        }
        settings.addBlacklist("Mallory");
        settings.addWhitelist("Carol", true);
        settings.save();
        assertTrue(Files.readString(file).contains("inviteMode=OFF_ALL"));

        J4mcInviteSettings loaded = J4mcInviteSettings.load();
        assertEquals(J4mcInviteSettings.InviteMode.OFF_ALL, loaded.inviteMode());
        assertEquals(J4mcInviteSettings.JoinMode.ANYONE_WITH_IP, loaded.joinMode());
        assertEquals(Set.of("mallory"), loaded.blacklist());
        // The reloaded whitelist keeps carol's licensed-only flag.
        assertFalse(loaded.whitelistAllows("carol", false));
        assertTrue(loaded.whitelistAllows("carol", true));
    }

    @Test
    void wrapBreaksAtSpacesAndSplitsLongWords() {
        Font font = Minecraft.getInstance().font;
        // Widths are in font units: at 42 the text breaks at the last space that fits.
        assertEquals(List.of("aaa bbb", "ccc"), J4mcUi.wrap(font, "aaa bbb ccc", 42));
        // A word with no space that is too wide is cut into four-character pieces at width 24, and
        // "ij k" still fits on one line.
        assertEquals(List.of("abcd", "efgh", "ij k"), J4mcUi.wrap(font, "abcdefghij k", 24));
        // Empty text gives one empty line, not an empty list.
        assertEquals(List.of(""), J4mcUi.wrap(font, "", 24));
    }
}
