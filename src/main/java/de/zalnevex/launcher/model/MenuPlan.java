package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Aktionsmenü als reiner Entscheidungsplan.
 *
 * <ul>
 *   <li>{@link #aktionen(Lage)} → geordnete Aktions-Ids. Die Reihenfolge ist
 *       die Reihenfolge der Menüeinträge.</li>
 *   <li>{@link #infoKnopf} (hat eine App), {@link #verknuepfungen} (zeigt sie
 *       an) als kleine Bausteine.</li>
 * </ul>
 *
 * <p>Grenze: nur die Entscheidung über Einträge und Reihenfolge. Was die
 * Aktion dann tut, liegt außerhalb dieser Klasse.
 */
public final class MenuPlan {

    // ── Quellen ──
    public static final int QUELLE_HOME = 0;
    public static final int QUELLE_DOCK = 1;
    public static final int QUELLE_DRAWER = 2;
    public static final int QUELLE_ORDNER = 3;

    // ── Aktions-Ids ──
    public static final int AUSWAEHLEN = 1;
    public static final int ENTFERNEN = 2;
    public static final int ZUM_START = 3;
    public static final int DEINSTALLIEREN = 4;
    public static final int WIDGETS = 5;
    public static final int GROESSE = 6;
    public static final int ORDNER_LOESCHEN = 7;
    public static final int VERGROESSERN = 8;
    public static final int VERKLEINERN = 9;
    public static final int DEAKTIVIEREN = 10;
    public static final int EINSTELLUNGEN = 11;
    public static final int STAPEL_ERSTELLEN = 12;
    public static final int AUS_STAPEL = 13;
    public static final int AUS_ORDNER = 14;
    public static final int STAPEL_BEARBEITEN = 15;
    /** Anzeigename ändern. */
    public static final int UMBENENNEN = 16;
    /** Alle Stapel-Inhalte auf einmal aus dem Stapel lösen. Nur im nicht
     *  gesperrten Stapelmenü, nach AUS_STAPEL und ENTFERNEN. */
    public static final int STAPEL_ALLE_ENTFERNEN = 17;

    private MenuPlan() {}

    /** Der System-Info-Knopf hängt an einer echten App. */
    public static boolean infoKnopf(Lage lage) {
        return lage.hatApp;
    }

    /** Verknüpfungen werden nur für echte App-Symbole (typ 0) gezeigt. */
    public static boolean verknuepfungen(Lage lage) {
        return lage.hatApp && lage.typ == ItemInfo.TYPE_APP;
    }

    /** Der Aktionsplan in Menü-Reihenfolge. */
    public static List<Integer> aktionen(Lage lage) {
        List<Integer> out = new ArrayList<>();
        boolean verkn = verknuepfungen(lage);

        // Widgets get their own menu and return early, so the general rules below (uninstall,
        // widgets, rename) never apply to typ 2.
        if (lage.typ == ItemInfo.TYPE_WIDGET) {
            // Widget (auch als Blatt eines Stapels): eigenes kleines Menü.
            if (!lage.gesperrt) {
                // When unlocked, a widget shows exactly one of edit or create. Edit appears if it
                // is already in a stack, create otherwise. A locked widget shows neither.
                out.add(lage.imStapel ? STAPEL_BEARBEITEN : STAPEL_ERSTELLEN);
            }
            if (!lage.gesperrt && lage.groesseAenderbar && !lage.imStapel) {
                out.add(GROESSE);
            }
            // Settings are gated only by konfigurierbar, so they stay available under the edit
            // lock.
            if (lage.konfigurierbar) {
                out.add(EINSTELLUNGEN);
            }
            if (!lage.gesperrt && lage.imStapel) {
                out.add(AUS_STAPEL);
            }
            if (!lage.gesperrt) {
                out.add(ENTFERNEN);
            }
            // Added after AUS_STAPEL and ENTFERNEN, because list order is menu order.
            if (!lage.gesperrt && lage.imStapel) {
                out.add(STAPEL_ALLE_ENTFERNEN);
            }
            return out;
        }

        if (lage.typ == ItemInfo.TYPE_FOLDER) {
            // Ordner: eigenes kleines Menü.
            if (!lage.gesperrt && lage.quelle != QUELLE_DRAWER && lage.quelle != QUELLE_ORDNER) {
                out.add(AUSWAEHLEN);
            }
            if (!lage.gesperrt && lage.quelle == QUELLE_HOME) {
                out.add(lage.gross ? VERKLEINERN : VERGROESSERN);
            }
            // In the drawer this entry appears even when locked or nurStart is set. Elsewhere it
            // needs neither to be set.
            if (lage.quelle == QUELLE_DRAWER || (!lage.gesperrt && !lage.nurStart)) {
                out.add(ORDNER_LOESCHEN);
            }
            return out;
        }

        // Alle übrigen Typen.
        if (!lage.gesperrt && lage.quelle != QUELLE_ORDNER && !lage.imAppOrdner) {
            out.add(AUSWAEHLEN);
        }
        if (lage.quelle == QUELLE_DRAWER) {
            if (!lage.gesperrt && verkn) {
                out.add(ZUM_START);
            }
            if (verkn && lage.imAppOrdner) {
                out.add(AUS_ORDNER);
            }
        } else if (!lage.gesperrt) {
            // With nurStart, a real app symbol loses ENTFERNEN. Entries without shortcuts keep it.
            if (!lage.nurStart || !verkn) {
                out.add(ENTFERNEN);
            }
        }
        if (!lage.gesperrt && lage.umbenennbar && lage.quelle != QUELLE_DRAWER && !lage.imAppOrdner) {
            out.add(UMBENENNEN);
        }

        // Deinstallieren hat Vorrang vor Deaktivieren.
        if (verkn && lage.deinstallierbar) {
            out.add(DEINSTALLIEREN);
        } else if (verkn && lage.system) {
            out.add(DEAKTIVIEREN);
        }
        // Widget picker only for real app symbols and only when unlocked.
        if (verkn && lage.hatWidgets && !lage.gesperrt) {
            out.add(WIDGETS);
        }

        return out;
    }

    /** Die Eingänge des Aktionsplans. Keine Android-Typen. */
    public static final class Lage {
        public int quelle = QUELLE_HOME;
        public int typ = ItemInfo.TYPE_APP;
        public boolean hatApp;
        public boolean system;
        public boolean gesperrt;        // Edit-Sperre aktiv
        public boolean nurStart;
        public boolean imAppOrdner;
        public boolean umbenennbar;
        public boolean deinstallierbar;
        public boolean hatWidgets;
        public boolean groesseAenderbar;
        public boolean imStapel;
        /** Das Widget bietet Einstellungen an. */
        public boolean konfigurierbar;
        public boolean gross;

        public static Lage app(int quelle) {
            Lage lage = new Lage();
            lage.quelle = quelle;
            lage.typ = ItemInfo.TYPE_APP;
            lage.hatApp = true;
            return lage;
        }
    }
}
