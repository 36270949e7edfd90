/*
 * Holds the invite and join policies plus three name sets, persisted in config/j4mc.properties
 * under the game directory. load starts from defaults and overlays whatever the file holds. save
 * writes everything back and is called by the mode-cycling and removal methods, while the add
 * methods leave saving to the caller. Names are stored trimmed and lower-cased in sorted sets, so
 * lookups ignore case. whitelistLicensed marks whitelisted names that also need a licensed account
 * to pass whitelistAllows.
 */
package uk.j4m.forge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;

final class J4mcInviteSettings {
    enum InviteMode { OFF_ALL, WHITELIST_ONLY, OFF_UNLICENSED, ALL, ALL_EXCEPT_BLACKLIST }
    enum JoinMode { ANYONE_WITH_IP, WHITELIST_ONLY, WHITELIST_AND_INVITED, INVITED_ONLY, NOBODY }

    /**
     * These defaults apply when the file is missing or a mode key is absent or unrecognised.
     */
    private InviteMode inviteMode = InviteMode.ALL_EXCEPT_BLACKLIST;
    private JoinMode joinMode = JoinMode.ANYONE_WITH_IP;
    private final Set<String> blacklist = new TreeSet<>();
    private final Set<String> whitelist = new TreeSet<>();
    /**
     * Names whose whitelist entry also requires a licensed account. removeWhitelist clears the
     * entry here too.
     */
    private final Set<String> whitelistLicensed = new TreeSet<>();

    static J4mcInviteSettings load() {
        J4mcInviteSettings settings = new J4mcInviteSettings();
        Path path = path();
        // A missing file yields defaults and creates no file.
        if (!Files.exists(path)) return settings;
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
            settings.inviteMode = mode(InviteMode.class, properties.getProperty("inviteMode"), settings.inviteMode);
            settings.joinMode = mode(JoinMode.class, properties.getProperty("joinMode"), settings.joinMode);
            loadSet(settings.blacklist, properties.getProperty("blacklist", ""));
            loadSet(settings.whitelist, properties.getProperty("whitelist", ""));
            loadSet(settings.whitelistLicensed, properties.getProperty("whitelistLicensed", ""));
        } catch (Exception ignored) {}
        return settings;
    }

    void save() {
        Properties properties = new Properties();
        properties.setProperty("inviteMode", inviteMode.name());
        properties.setProperty("joinMode", joinMode.name());
        // The sets are joined with commas and loadSet splits on commas, so a name containing a
        // comma would load back as two entries.
        properties.setProperty("blacklist", String.join(",", blacklist));
        properties.setProperty("whitelist", String.join(",", whitelist));
        properties.setProperty("whitelistLicensed", String.join(",", whitelistLicensed));
        try {
            // The config directory is created first. An IOException is ignored, leaving only the
            // in-memory state.
            Files.createDirectories(path().getParent());
            try (OutputStream output = Files.newOutputStream(path())) {
                properties.store(output, "j4mc");
            }
        } catch (IOException ignored) {}
    }

    InviteMode inviteMode() { return inviteMode; }
    /**
     * Cycles in declaration order and wraps around: ALL_EXCEPT_BLACKLIST (ordinal 4) goes to
     * (4+1)%5 = 0, which is OFF_ALL. The result is saved immediately.
     */
    void nextInviteMode() { InviteMode[] values = InviteMode.values(); inviteMode = values[(inviteMode.ordinal() + 1) % values.length]; save(); }
    JoinMode joinMode() { return joinMode; }
    void nextJoinMode() { JoinMode[] values = JoinMode.values(); joinMode = values[(joinMode.ordinal() + 1) % values.length]; save(); }
    /**
     * These return the live sets. Changes made through them skip normalisation and saving.
     */
    Set<String> blacklist() { return blacklist; }
    Set<String> whitelist() { return whitelist; }
    void addBlacklist(String player) { add(blacklist, player); }
    /**
     * Does not save. A blank name is skipped entirely. Adding with licensed=false drops any
     * existing licence requirement for that name.
     */
    void addWhitelist(String player, boolean licensed) {
        add(whitelist, player);
        String normalized = normalize(player);
        if (normalized.isBlank()) return;
        if (licensed) {
            whitelistLicensed.add(normalized);
        } else {
            whitelistLicensed.remove(normalized);
        }
    }
    /**
     * Saves even when nothing was removed. The result reports whether the name was present.
     */
    boolean removeBlacklist(String player) {
        boolean removed = blacklist.remove(normalize(player));
        save();
        return removed;
    }
    boolean removeWhitelist(String player) {
        boolean removed = whitelist.remove(normalize(player));
        whitelistLicensed.remove(normalize(player));
        save();
        return removed;
    }

    /**
     * For example, "Steve" whitelisted as licensed is refused when licensed is false and allowed
     * when it is true.
     */
    boolean whitelistAllows(String player, boolean licensed) {
        String normalized = normalize(player);
        return whitelist.contains(normalized)
                && (!whitelistLicensed.contains(normalized) || licensed);
    }

    /**
     * The mode decides first. requireLicensed then also demands licensed under every mode; for
     * example, ALL with an unlicensed sender is rejected.
     */
    boolean acceptsInvite(String player, boolean requireLicensed, boolean licensed) { String normalized = normalize(player); return switch (inviteMode) { case OFF_ALL -> false; case WHITELIST_ONLY -> whitelist.contains(normalized); case OFF_UNLICENSED -> licensed; case ALL -> true; case ALL_EXCEPT_BLACKLIST -> !blacklist.contains(normalized); } && (!requireLicensed || licensed); }

    /**
     * Null or whitespace-only values normalise to blank and are never stored.
     */
    private static void add(Set<String> set, String value) {
        String normalized = normalize(value);
        if (!normalized.isBlank()) set.add(normalized);
    }

    /**
     * A missing or unknown mode name keeps the default, so the rest of the file still loads.
     */
    private static <E extends Enum<E>> E mode(Class<E> type, String name, E fallback) {
        // Enum.valueOf is case-sensitive, so "all" falls back while "ALL" loads.
        try { return name == null ? fallback : Enum.valueOf(type, name); } catch (IllegalArgumentException error) { return fallback; }
    }

    private static void loadSet(Set<String> set, String value) {
        // An empty value splits into a single empty entry, which add drops, so an empty property
        // loads an empty set.
        for (String entry : value.split(",")) add(set, entry);
    }

    /**
     * Locale.ROOT keeps lower-casing the same in every default locale. Null becomes the empty
     * string.
     */
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    /**
     * Resolved on every call from the running client's game directory.
     */
    private static Path path() { return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("j4mc.properties"); }
}
