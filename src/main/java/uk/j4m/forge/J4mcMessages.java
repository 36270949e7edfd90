/*
 * Looks up short UI strings by key in one of three languages. The language comes from the client's
 * language code, or from the JVM default locale when the client or its options are unavailable. A
 * prefix of "ru" or "lt" selects those tables; anything else selects English.
 */
package uk.j4m.forge;

import java.util.Locale;

import net.minecraft.client.Minecraft;

final class J4mcMessages {
    private J4mcMessages() {}

    static String text(String key) {
        return switch (language()) {
            case "ru" -> ru(key);
            case "lt" -> lt(key);
            default -> en(key);
        };
    }

    private static String language() {
        Minecraft client = Minecraft.getInstance();
        // Client codes such as "ru_ru" and locale tags such as "ru-RU" both pass the prefix test
        // once lower-cased.
        String code = client == null || client.options == null ? Locale.getDefault().toLanguageTag() : client.options.languageCode;
        String normalized = code == null ? "en" : code.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("ru")) {
            return "ru";
        }
        if (normalized.startsWith("lt")) {
            return "lt";
        }
        return "en";
    }

    private static String en(String key) { return switch (key) {
        case "picking" -> "Finding an address...";
        case "addressReady" -> "Connect using";
        case "copy" -> "Copy";
        case "error" -> "Error:";
        case "joinedUsing" -> "joined using";
        case "ping" -> "ping";
        // An unknown key is returned unchanged, so a missing translation shows the raw key.
        default -> key;
    }; }
    private static String ru(String key) { return switch (key) {
        case "picking" -> "Подбираем адрес...";
        case "addressReady" -> "IP для подключения:";
        case "copy" -> "Скопировать";
        case "error" -> "Ошибка:";
        case "joinedUsing" -> "зашел используя ip";
        case "ping" -> "пинг";
        default -> key;
    }; }
    private static String lt(String key) { return switch (key) {
        case "picking" -> "Ieškome adreso...";
        case "addressReady" -> "Prisijungimo adresas:";
        case "copy" -> "Kopijuoti";
        case "error" -> "Klaida:";
        case "joinedUsing" -> "prisijungė naudodamas ip";
        case "ping" -> "ping";
        default -> key;
    }; }
}
