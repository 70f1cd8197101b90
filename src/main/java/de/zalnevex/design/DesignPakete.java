package de.zalnevex.design;

import android.content.Context;

import de.zalnevex.launcher.model.LauncherPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Die Designs: eingebaute, geladene Pakete und Mixe aus dem Baukasten. Nach jeder Wahl
 * werden Icon-Paket und Widgets an das aktive Design angeglichen.
 */
final class DesignPakete {

    static final String K_BAUKASTEN = "baukasten";

    /** Das eingebaute Standard-Design. */
    static final DesignPaket ZALNEVEX = new DesignPaket(
            "zalnevex", R.string.paket_zalnevex, R.string.paket_zalnevex_text,
            R.drawable.de_zalnevex_design, R.drawable.vorschau_bild, R.style.Theme_Zalnevex,
            "home.png", "lock.png", Videos.NORMAL, Videos.LADEN,
            new DesignPaket.TastaturFarben(
                    0xFF142A44, 0xFF0D1A30, 0xFF1A3350, 0xFF66D9E7, 0xFFEDF5FF, 0xFF9CCCF6,
                    0xFF071425, 0xFF2C4A66, 0xFFC3D1E5, 0xFF0D1A30, 0xFF090F20),
            null);

    // Eingebaute Designs; das erste ist der Standard.
    static final DesignPaket[] EINGEBAUT = { ZALNEVEX };

    private DesignPakete() {}

    /** Eingebaute, geladene Designs und Mixe, in dieser Reihenfolge. */
    static List<DesignPaket> alle(Context c) {
        // The copy is needed because Arrays.asList is fixed-size and cannot take the added
        // entries.
        List<DesignPaket> out = new ArrayList<>(Arrays.asList(EINGEBAUT));
        out.addAll(PaketSpeicher.pakete(c));
        for (Baukasten.Mix m : mixe(c)) out.add(zusammensetzen(c, m)); // Mixe zuletzt
        return out;
    }

    /** Findet ein Design nach Kennung: Mix-Kennungen werden zusammengesetzt, alles andere
     *  über quelle(). */
    static DesignPaket finden(Context c, String id) {
        if (id == null) return null;
        // A mix id that no longer exists gives null; it is never looked up as a single pack.
        if (Baukasten.istMix(id)) {
            Baukasten.Mix m = mix(c, id);
            return m != null ? zusammensetzen(c, m) : null;
        }
        return quelle(c, id);
    }

    /** Nur eingebaute und geladene Einzel-Designs, keine Mixe. */
    static DesignPaket quelle(Context c, String id) {
        if (id == null) return null;
        for (DesignPaket p : EINGEBAUT) if (p.id.equals(id)) return p;
        for (DesignPaket p : PaketSpeicher.pakete(c)) if (p.id.equals(id)) return p;
        return null;
    }

    // Zwischenspeicher der Mixe; neu gelesen, sobald sich der gespeicherte Text ändert.
    private static List<Baukasten.Mix> mixCache;
    private static String mixRoh;

    static synchronized List<Baukasten.Mix> mixe(Context c) {
        String roh = Widgets.prefs(c).getString(K_BAUKASTEN, "");
        // The parsed list is reused until the stored text differs. It is unmodifiable, so writers
        // copy it first.
        if (mixCache == null || !roh.equals(mixRoh)) {
            mixCache = Collections.unmodifiableList(Baukasten.lesen(roh));
            mixRoh = roh;
        }
        return mixCache;
    }

    /** Ein Mix nach Kennung, null, wenn es ihn nicht gibt. */
    static Baukasten.Mix mix(Context c, String id) {
        for (Baukasten.Mix m : mixe(c)) if (m.id.equals(id)) return m;
        return null;
    }

    /** Das Design, das ein Mix für einen Teil nutzt; fehlt es, gilt der Standard. */
    static DesignPaket teil(Context c, Baukasten.Mix m, String rolle) {
        DesignPaket t = quelle(c, m.paket(rolle));
        // A deleted pack is replaced by the default, so a mix stays usable.
        return t != null ? t : standard();
    }

    /** Kennungen der Pakete, die ein Mix nutzt, die aber nicht mehr vorhanden sind. */
    static List<String> fehlend(Context c, Baukasten.Mix m) {
        List<String> weg = new ArrayList<>();
        for (String rolle : Baukasten.TEILE) {
            String id = m.paket(rolle);
            // Each missing id is listed once even when several parts use it.
            if (quelle(c, id) == null && !weg.contains(id)) weg.add(id);
        }
        return weg;
    }

    /** Setzt einen Mix aus seinen Teilen zu einem Design zusammen. */
    static DesignPaket zusammensetzen(Context c, Baukasten.Mix m) {
        return new DesignPaket(m.id, m.stand, m.name, null,
                teil(c, m, "hintergrund"), teil(c, m, "video"), teil(c, m, "icons"),
                teil(c, m, "tastatur"), teil(c, m, "widgets"));
    }

    /** Legt einen Mix an oder ersetzt ihn (Stand + 1); ist er aktiv, wird angeglichen. */
    static synchronized void mixSpeichern(Context c, Baukasten.Mix m) {
        List<Baukasten.Mix> alle = new ArrayList<>(mixe(c));
        boolean geaendert = false;
        for (int i = 0; i < alle.size(); i++) {
            // The incoming stand is overwritten with the stored one plus one, which changes the
            // mix's key.
            if (alle.get(i).id.equals(m.id)) { m.stand = alle.get(i).stand + 1; alle.set(i, m); geaendert = true; }
        }
        if (!geaendert) alle.add(m);
        Widgets.prefs(c).edit().putString(K_BAUKASTEN, Baukasten.schreiben(alle)).apply();
        // This runs after the write so that aktiv() already sees the new mix.
        if (aktiv(c).id.equals(m.id)) angleichen(c); // der aktive Mix wurde geändert
    }

    /** Löscht einen Mix; war er aktiv, wird vorher wieder der Standard gewählt. */
    static synchronized void mixLoeschen(Context c, String id) {
        // Switching first also resets the icon pack, which a deleted mix would otherwise leave
        // behind.
        if (aktiv(c).id.equals(id)) waehlen(c, standard().id);
        List<Baukasten.Mix> alle = new ArrayList<>(mixe(c));
        for (int i = alle.size() - 1; i >= 0; i--) if (alle.get(i).id.equals(id)) alle.remove(i);
        Widgets.prefs(c).edit().putString(K_BAUKASTEN, Baukasten.schreiben(alle)).apply();
    }

    /** Gleicht Icon-Paket und Design-Stand an das aktive Design an und aktualisiert die Widgets. */
    static void angleichen(Context c) {
        DesignPaket d = aktiv(c);
        LauncherPrefs prefs = new LauncherPrefs(c);
        String iconPaket = d.iconPaket != null ? d.iconPaket : c.getPackageName();
        // The setting is written only when the icon pack differs.
        if (!iconPaket.equals(prefs.iconPack())) prefs.raw().edit().putString("icon_pack", iconPaket).apply();
        // The time stamp is bumped on every call, even when nothing else changed.
        Widgets.prefs(c).edit().putLong(K_STAND, System.currentTimeMillis()).apply();
        if (Widgets.irgendeinWidget(c)) Widgets.aktualisierenSenden(c);
    }

    static final String K_PAKET = "designPaket";
    /** Zeitpunkt des letzten Angleichens. */
    static final String K_STAND = "designStand";

    /** Das aktive Design. Keine oder nicht mehr vorhandene Wahl ⇒ Standard. */
    static DesignPaket aktiv(Context c) {
        DesignPaket d = finden(c, Widgets.prefs(c).getString(K_PAKET, null));
        return d != null ? d : standard();
    }

    static DesignPaket standard() { return EINGEBAUT[0]; }

    /** Wählt ein Design; true, wenn sich das aktive Design dadurch geändert hat. */
    static boolean waehlen(Context c, String id) {
        DesignPaket p = finden(c, id);
        if (p == null) return false;
        // This must be computed before the new id is stored, or it would always be false.
        boolean wechsel = !p.id.equals(aktiv(c).id);
        Widgets.prefs(c).edit().putString(K_PAKET, p.id).apply();

        // Icon-Paket des Designs übernehmen.
        LauncherPrefs prefs = new LauncherPrefs(c);
        String iconPaket = p.iconPaket != null ? p.iconPaket : c.getPackageName();
        if (!iconPaket.equals(prefs.iconPack())) prefs.raw().edit().putString("icon_pack", iconPaket).apply();

        // Unlike angleichen(), widgets are refreshed only on an actual change, and K_STAND stays
        // untouched.
        if (wechsel && Widgets.irgendeinWidget(c)) Widgets.aktualisierenSenden(c);
        return wechsel;
    }

    /** Nach Installation oder Update eines Pakets: als geladen merken und angleichen, wenn
     *  es aktiv ist oder vom aktiven Mix genutzt wird. */
    static void nachInstallation(Context c, String id) {
        alsGeladenMerken(c, id);
        DesignPaket p = finden(c, id);
        if (p == null) return;
        if (p.id.equals(aktiv(c).id)) {
            LauncherPrefs prefs = new LauncherPrefs(c);
            // Loaded packs always carry a "pack:" key, which changes with each version.
            if (!p.iconPaket.equals(prefs.iconPack())) prefs.raw().edit().putString("icon_pack", p.iconPaket).apply();
            if (Widgets.irgendeinWidget(c)) Widgets.aktualisierenSenden(c);
        } else if (aktivNutzt(c, id)) {
            // Der aktive Mix nutzt dieses Paket.
            angleichen(c);
        }
    }

    /** Nutzt der aktive Mix das Paket mit dieser Kennung? */
    static boolean aktivNutzt(Context c, String paketId) {
        String id = Widgets.prefs(c).getString(K_PAKET, null);
        if (!Baukasten.istMix(id)) return false;
        Baukasten.Mix m = mix(c, id);
        return m != null && m.teile.containsValue(paketId);
    }

    /** Entfernt ein geladenes Paket; war es aktiv, wird vorher wieder der Standard gewählt. */
    static void loeschen(Context c, String id) {
        // Both checks must happen before the switch and the deletion, since either would change
        // their result.
        boolean war = aktiv(c).id.equals(id);
        boolean genutzt = aktivNutzt(c, id);
        if (war) waehlen(c, standard().id);
        PaketSpeicher.loeschen(c, id);
        PaketStatus.setzen(id, null);
        if (genutzt) angleichen(c);
        if (war && Widgets.irgendeinWidget(c)) Widgets.aktualisierenSenden(c);
    }

    /** Wurde dieses Paket schon einmal geladen? */
    static boolean schonGeladen(Context c, String paketId) {
        return Widgets.prefs(c).getStringSet(K_GELADEN, Collections.<String>emptySet()).contains(paketId);
    }

    private static final String K_GELADEN = "designsGeladen";

    static void alsGeladenMerken(Context c, String paketId) {
        Set<String> alt = Widgets.prefs(c).getStringSet(K_GELADEN, Collections.<String>emptySet());
        // An already-known id causes no write.
        if (alt.contains(paketId)) return; // schon gemerkt
        // The set returned by getStringSet must not be modified, so a copy is stored.
        Set<String> neu = new HashSet<>(alt);
        neu.add(paketId);
        Widgets.prefs(c).edit().putStringSet(K_GELADEN, neu).apply();
    }

}
