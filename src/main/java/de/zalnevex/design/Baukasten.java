package de.zalnevex.design;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die Mischdesigns ("Baukasten"): reine Logik, frei von jedem Android-Bezug.
 *
 * <p>Ein Mischdesign steckt sein Aussehen aus Paketen zusammen — eins je
 * Bereich (Hintergrund, Video-Hintergrund, Icons, Tastatur, Widgets). Ein
 * fehlender Bereich steht für das Standarddesign. Diese Klasse liest und
 * schreibt die Designliste, findet heraus, welche Mixe ein Paket nutzen, und
 * baut bzw. liest den teilbaren Link eines Mixes.
 */
final class Baukasten {
    private Baukasten() {}

    /** Das Standarddesign, auf das jeder leere Bereich zurückfällt. */
    static final String STANDARD = "zalnevex";

    /** Wie viele Mixe die Designliste höchstens hält. */
    static final int MAX_DESIGNS = 50;
    /** Längster Mixname, in Zeichen. */
    static final int MAX_NAME = 32;

    /** Präfix des teilbaren Links bzw. des App-Links. */
    static final String LINK = "https://designs.example/d#1.";
    static final String LINK_APP = "designapp://d?c=1.";

    /** Die Bereiche eines Mixes, in fester Reihenfolge. */
    static final String HINTERGRUND = "hintergrund";
    static final String VIDEO = "video";
    static final String ICONS = "icons";
    static final String TASTATUR = "tastatur";
    static final String WIDGETS = "widgets";
    static final String[] TEILE = {HINTERGRUND, VIDEO, ICONS, TASTATUR, WIDGETS};

    // Kurzschlüssel für den Link, in derselben Reihenfolge wie TEILE.
    private static final String[] KURZ = {"h", "v", "i", "k", "w"};

    // ── Gestalt der Ids ───────────────────────────────────────────────────────
    // Paketids: Kleinbuchstabe vorn, danach Kleinbuchstaben, Ziffern, Unterstrich.
    private static final Pattern ID = Pattern.compile("[a-z][a-z0-9_]{0,31}");
    // Mix-Ids: "b_" plus 4 bis 16 Kleinbuchstaben oder Ziffern.
    private static final Pattern MIX_ID = Pattern.compile("b_[a-z0-9]{4,16}");
    /** Ob eine gespeicherte Mix-Id gültig ist. */
    static boolean idOk(String id) { return id != null && MIX_ID.matcher(id).matches(); }
    /** Ob eine Id ein Mix ist — entschieden allein am Präfix. */
    static final String ID_PRAEFIX = "b_";
    static boolean istMix(String id) { return id != null && id.startsWith(ID_PRAEFIX); }

    /** Eine frische, zufällige Mix-Id. */
    static String neueId(Random r) {
        String zeichen = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder("b_");
        // Eight characters out of 36, within the 4 to 16 that MIX_ID accepts.
        for (int i = 0; i < 8; i++) s.append(zeichen.charAt(r.nextInt(zeichen.length())));
        return s.toString();
    }

    /**
     * Räumt einen vom Menschen eingegebenen Namen auf, statt ihn zu verwerfen:
     * Steuer- und Formatzeichen sowie Zeilen- und Absatztrenner werden zu
     * Leerzeichen, Leerraum wird zusammengefasst und der Name gekappt.
     */
    static String nameBereinigen(String roh) {
        if (roh == null) return "";
        StringBuilder s = new StringBuilder();
        // U+2028 and U+2029 are neither ISO controls nor FORMAT characters, so they are listed
        // explicitly. Iterating by code point keeps surrogate pairs together.
        roh.codePoints().forEach(c -> s.appendCodePoint(
                (Character.isISOControl(c) || Character.getType(c) == Character.FORMAT
                        || c == 0x2028 || c == 0x2029) ? ' ' : c));
        // Without UNICODE_CHARACTER_CLASS, \s matches only ASCII whitespace.
        String n = s.toString().replaceAll("\\s+", " ").trim();
        // Gekappt wird in Zeichen, nicht in UTF-16-Einheiten.
        if (n.codePointCount(0, n.length()) > MAX_NAME)
            n = n.substring(0, n.offsetByCodePoints(0, MAX_NAME)).trim();
        return n;
    }

    // ── Die Designliste ──────────────────────────────────────────────────────
    /** Ein einzelnes Mischdesign im Speicher. */
    static final class Mix {
        final String id;                            // b_… Mix-Id
        String name;                                // frei, Anzeigename
        /** Stand des Mixes; beim Lesen mindestens 1. */
        int stand;
        /** Bereichsschlüssel → Paketid. Fehlender Schlüssel = {@link #STANDARD}. */
        final Map<String, String> teile = new LinkedHashMap<>();
        Mix(String id, String name, int stand) { this.id = id; this.name = name; this.stand = stand; }
        /** Das Paket für einen Bereich, sonst das Standarddesign. */
        String paket(String bereich) {
            String p = teile.get(bereich);
            return p != null ? p : STANDARD;
        }
    }

    /** Liest die Designliste. Kaputtes JSON ergibt eine leere Liste. */
    static List<Mix> lesen(String roh) {
        List<Mix> liste = new ArrayList<>();
        if (roh == null || roh.isEmpty()) return liste;
        try {
            JSONArray a = new JSONObject(roh).getJSONArray("designs");
            // The cap counts only accepted mixes. For a duplicate id, the first entry wins.
            for (int i = 0; i < a.length() && liste.size() < MAX_DESIGNS; i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", "");
                String name = nameBereinigen(o.optString("name", ""));
                if (!idOk(id) || name.isEmpty()) continue;
                if (liste.stream().anyMatch(m -> m.id.equals(id))) continue;
                // Stand is raised to at least 1, whatever is stored.
                Mix m = new Mix(id, name, Math.max(1, o.optInt("stand", 1)));
                JSONObject t = o.optJSONObject("teile");
                for (String b : TEILE) {
                    // Ein verfälschtes Bereichsfeld fliegt hier raus — der Mix
                    // sieht für diesen Bereich dann eben den Standard.
                    String p = t != null ? t.optString(b, "") : "";
                    // A missing or empty field fails the ID pattern too, so that area falls back
                    // to STANDARD.
                    if (ID.matcher(p).matches()) m.teile.put(b, p);
                }
                liste.add(m);
            }
        } catch (JSONException e) { liste.clear(); }
        return liste;
    }

    /** Schreibt die Designliste — die Form, in der {@link #lesen(String)} sie zurückgibt. */
    static String schreiben(List<Mix> liste) {
        try {
            JSONArray a = new JSONArray();
            for (Mix m : liste) {
                JSONObject t = new JSONObject();
                // Every area is written explicitly, the standard included. After a round trip
                // through lesen, all five keys are therefore present.
                for (String b : TEILE) t.put(b, m.paket(b));
                a.put(new JSONObject().put("id", m.id).put("name", m.name).put("stand", m.stand)
                        .put("teile", t));
            }
            // lesen does not check "schema".
            return new JSONObject().put("schema", 1).put("designs", a).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Welche Designs ein Paket verwenden. Ein leeres Ergebnis heißt: keines. */
    static List<Mix> nutzen(List<Mix> liste, String paketId) {
        List<Mix> ergebnis = new ArrayList<>();
        // Only packages explicitly stored in teile count. A mix read through lesen also stores
        // STANDARD as a value.
        for (Mix m : liste) if (m.teile.containsValue(paketId)) ergebnis.add(m);
        return ergebnis;
    }

    /**
     * Namen, die man <i>nennen</i> kann — für eine Zeile wie
     * {@code ‹Abendrot› und ‹Sommerabend› benutzen dieses Paket.} Mehr als
     * {@code max} Namen aufzuzählen wäre eine Wand; der Rest bleibt Zahl.
     */
    static String namenListe(List<Mix> liste, int max) {
        int n = liste.size();
        if (n == 0) return "";
        // Even with max of 0 or less, one name is shown. With n=5 and max=2 the result is: „A“,
        // „B“ und 3 weitere.
        int zeigen = n > max ? Math.max(1, max) : n;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < zeigen; i++) {
            // " und " goes only before the last of all n names. When the list is cut short, the
            // names are joined by commas and the tail supplies the "und".
            if (i > 0) s.append(i == n - 1 ? " und " : ", ");
            s.append('\u201e').append(liste.get(i).name).append('\u201c');
        }
        if (zeigen < n) s.append(" und ").append(n - zeigen).append(" weitere");
        return s.toString();
    }

    // ── Der Link ──────────────────────────────────────────────────────────────

    /** Baut den teilbaren Link für einen Mix: Name und Pakete je Bereich als
     *  Base64-URL-kodiertes JSON. Das Standarddesign reist nicht mit.
     *
     * @param versions Paketid → Version; nur Versionen größer 0 werden als
     *                 {@code @version} angehängt
     */
    static String link(Mix mix, Map<String, Integer> versions) {
        try {
            JSONObject teile = new JSONObject();
            for (int i = 0; i < TEILE.length; i++) {
                String paket = mix.paket(TEILE[i]);
                // Absent keys come back as the standard design through ausGeteilt, so leaving them
                // out loses nothing.
                if (paket.equals(STANDARD)) continue;           // das Eigene reist nie mit
                Integer v = versions != null ? versions.get(paket) : null;
                teile.put(KURZ[i], v != null && v > 0 ? paket + "@" + v : paket);   // nie @0
            }
            JSONObject code = new JSONObject().put("n", mix.name).put("t", teile);
            // URL-safe encoding without padding, so that the result matches the CODE pattern's
            // character set.
            return LINK + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(code.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── Erkennen ──────────────────────────────────────────────────────────────
    private static final Pattern CODE = Pattern.compile(
            "(?:^|[#?&=\\s/])1\\.([A-Za-z0-9_-]{8,900})");

    /** Ein gelesener Code: der Mix-Vorschlag, bevor er gespeichert wird. */
    static final class Geteilt {
        final String name;
        // Reihenfolge der Pakete = Reihenfolge der Bereiche.
        final Map<String, String> pakete = new LinkedHashMap<>();
        /** Paketid → gewünschte Version (nur Versionen größer 0). */
        final Map<String, Integer> versionen = new LinkedHashMap<>();
        Geteilt(String name) { this.name = name; }
        /** Ohne die Standards — was heruntergeladen werden muss. */
        List<String> benoetigt() {
            List<String> o = new ArrayList<>();
            // The same package used in several areas is listed only once, in area order.
            for (String p : pakete.values()) if (!p.equals(STANDARD) && !o.contains(p)) o.add(p);
            return o;
        }
    }

    /**
     * Liest einen Code aus beliebigem Text, etwa einem Link oder Clipboard-Inhalt.
     * Alles Ungültige ergibt {@code null}, nie einen halben Vorschlag.
     */
    static Geteilt lesenCode(String rohtext) {
        // Overlong text is refused before the regex runs on it.
        if (rohtext == null || rohtext.length() > 4000) return null;
        var m = CODE.matcher(rohtext.trim());
        if (!m.find()) return null;
        try {
            byte[] nutzlast = Base64.getUrlDecoder().decode(m.group(1));
            // The CODE pattern allows up to 900 Base64 characters, which decode to at most 675
            // bytes. This tighter cap on the decoded length is what actually bounds the payload.
            if (nutzlast.length > 600) return null;                 // ein Design ist winzig
            JSONObject daten = new JSONObject(new String(nutzlast, StandardCharsets.UTF_8));
            String name = nameBereinigen(daten.optString("n", ""));
            JSONObject teile = daten.optJSONObject("t");
            // A name is required. Missing areas are allowed and become the standard design.
            if (name.isEmpty()) return null;
            if (teile == null) teile = new JSONObject();

            Geteilt g = new Geteilt(name);
            for (int i = 0; i < TEILE.length; i++) {
                String raw = teile.optString(KURZ[i], "");
                if (raw.isEmpty()) continue;
                String id = raw, versionRoh = null;
                int at = raw.indexOf('@');
                // Only an '@' after the first character splits off a version. A leading '@' stays
                // part of the id, and the ID check below then rejects the whole code.
                if (at > 0) { id = raw.substring(0, at); versionRoh = raw.substring(at + 1); }
                int version = 0;
                if (versionRoh != null) {
                    try {
                        version = Integer.parseInt(versionRoh);
                        // The version must be from 1 to 999999. "@0", a negative number or any
                        // overflow rejects the entire code, not just this area.
                        if (version < 1 || version > 999_999) return null;
                    } catch (NumberFormatException e) { return null; }
                }
                if (!ID.matcher(id).matches()) return null;        // fremde Bytes nie als Namen
                g.pakete.put(TEILE[i], id);
                // Versions are keyed by package id. If the same package appears in two areas, the
                // later area's version wins.
                if (version > 0) g.versionen.put(id, version);
            }
            return g;
        } catch (IllegalArgumentException | org.json.JSONException e) {
            return null;   // kaputt = nichts, nie halb
        }
    }

    /** Der Mix, der aus einem Code entsteht — fehlende Bereiche werden zum Standard. */
    static Mix ausGeteilt(Geteilt g, String id, List<Mix> vorhanden) {
        Mix m = new Mix(id, freierName(g.name, vorhanden), 1);
        for (String b : TEILE)
            m.teile.put(b, g.pakete.containsKey(b) ? g.pakete.get(b) : STANDARD);
        return m;
    }

    /** Ein noch freier Name: ist er (ohne Groß-/Kleinschreibung) schon vergeben,
     *  wird " 2", " 3" … angehängt, gekappt auf {@link #MAX_NAME}. */
    static String freierName(String name, List<Mix> vorhanden) {
        List<String> belegt = new ArrayList<>();
        for (Mix m : vorhanden) belegt.add(m.name.toLowerCase(Locale.ROOT));
        // Names are compared case-insensitively using Locale.ROOT, so the result does not depend
        // on the device language.
        if (belegt.contains(name.toLowerCase(Locale.ROOT))) {
            for (int i = 2; i < 1000; i++) {
                String zusatz = " " + i;
                // The name is shortened so that name plus suffix fits MAX_NAME. For example, a
                // 32-character name with " 2" is cut to 30 characters.
                String kandidat = (name.codePointCount(0, name.length()) + zusatz.length() > MAX_NAME
                        ? name.substring(0, name.offsetByCodePoints(0, MAX_NAME - zusatz.length())).trim() : name) + zusatz;
                if (!belegt.contains(kandidat.toLowerCase(Locale.ROOT))) return kandidat;
            }
        }
        // If the name is free, or all suffixes 2 to 999 are taken, the name is returned unchanged.
        return name;
    }
}
