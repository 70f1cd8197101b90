package de.zalnevex.design;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Regelkern von Solitaire bzw. Klondike: Deck, 13 Stapel, Ziehen,
 * Regelpruefungen, Tipp, Gewinnpruefung und Rueckziehen. Keine
 * Android-Abhaengigkeit.
 *
 * Stapel: 0 Talon (Stock), 1 Ablage, 2-5 Ziele,
 * 6-12 die sieben Spalten. Karten sind 0-51 (farbe*13 + wert-1,
 * Farben 0-1 rot, 2-3 schwarz, Werte 1-13 A..K). {@link #st} haelt
 * die Karten jedes Stapels von unten nach oben, {@link #verdeckt} gibt je
 * Stapel den Index der ersten oben liegenden Karte an (Spaltenkarten
 * darunter sind verdeckt). Punkte sind nach unten auf null begrenzt.
 */
final class PatienceLogik {

    static final int TALON = 0, ABLAGE = 1, ZIEL = 2,
            SPALTE = 6, STAPEL = 13;

    final List<Integer>[] st;
    /** Index der ersten sichtbaren Karte; Spaltenkarten darunter sind
     *  verdeckt. Ablage, Ziele und Talon sind immer voll sichtbar (0). */
    final int[] verdeckt;
    private final List<int[]> rueck = new ArrayList<>();
    private final List<List<Integer>[]> rueckSt = new ArrayList<>();

    /** Karten pro Griff: 1 oder 3. */
    final int ziehAnzahl;
    int zuege;
    int punkte;
    int durchgaenge;

    /** Leeres Spiel ohne Karten, etwa zum Laden eines Spielstands. */
    @SuppressWarnings("unchecked")
    PatienceLogik(int ziehAnzahl) {
        this.ziehAnzahl = ziehAnzahl;
        st = new List[STAPEL];
        verdeckt = new int[STAPEL];
        for (int i = 0; i < STAPEL; i++) {
            st[i] = new ArrayList<>();
        }
    }

    /** Spiel mit einem aus dem Startwert gemischten Deck: sieben Spalten,
     *  Rest Talon. */
    @SuppressWarnings("unchecked")
    PatienceLogik(long seed, int ziehAnzahl) {
        this.ziehAnzahl = ziehAnzahl;
        st = new List[STAPEL];
        verdeckt = new int[STAPEL];
        for (int i = 0; i < STAPEL; i++) {
            st[i] = new ArrayList<>();
        }
        List<Integer> d = new ArrayList<>();
        for (int i = 0; i < 52; i++) {
            d.add(i);
        }
        // The same seed always yields the same deal.
        Collections.shuffle(d, new Random(seed));
        int idx = 0;
        for (int s = 0; s < 7; s++) {
            for (int k = 0; k <= s; k++) {
                st[SPALTE + s].add(d.get(idx++));
            }
            // Column s receives s + 1 cards, and only the top one is open.
            verdeckt[SPALTE + s] = s;
        }
        while (idx < 52) {
            st[TALON].add(d.get(idx++));
        }
    }

    static int farbe(int k) {
        return k / 13;
    }

    static int wert(int k) {
        return (k % 13) + 1;
    }

    static boolean rot(int k) {
        return farbe(k) < 2;
    }

    /** Oberste Karte eines Stapels oder -1. */
    int oben(int stapel) {
        List<Integer> p = st[stapel];
        return p.isEmpty() ? -1 : p.get(p.size() - 1);
    }

    /** Ist die Karte an Index offen sichtbar? */
    boolean offen(int stapel, int index) {
        return index >= verdeckt[stapel] && index < st[stapel].size();
    }

    boolean passtZiel(int karte, int ziel) {
        int o = oben(ziel);
        if (o < 0) {
            return wert(karte) == 1;
        }
        return farbe(o) == farbe(karte)
                && wert(karte) == wert(o) + 1;
    }

    boolean passtSpalte(int karte, int spalte) {
        int o = oben(spalte);
        if (o < 0) {
            return wert(karte) == 13;
        }
        if (st[spalte].size() - 1 < verdeckt[spalte]) {
            return false;
        }
        return rot(o) != rot(karte) && wert(karte) == wert(o) - 1;
    }

    /** Darf die Karte an Index ab genommen und als Folge bewegt werden? */
    boolean folgeBeweglich(int stapel, int index) {
        // Stock cards are never moved directly, only through ziehen.
        if (stapel == TALON || index < 0
                || index >= st[stapel].size()) {
            return false;
        }
        if (stapel < SPALTE) {
            return index == st[stapel].size() - 1;
        }
        // Spaltenkarten dürfen als Block nur ab offenem Bereich bewegt
        // werden und müssen eine absteigende, wechselfarbige Folge
        // bilden.
        if (index < verdeckt[stapel]) {
            return false;
        }
        for (int i = index; i < st[stapel].size() - 1; i++) {
            int a = st[stapel].get(i);
            int b = st[stapel].get(i + 1);
            if (rot(a) == rot(b) || wert(b) != wert(a) - 1) {
                return false;
            }
        }
        return true;
    }

    /** Darf die Folge ab index von von nach nach wechseln? */
    boolean erlaubt(int von, int index, int nach) {
        if (von == nach || !folgeBeweglich(von, index)) {
            return false;
        }
        int k = st[von].get(index);
        boolean einzeln = st[von].size() - index == 1;
        if (nach >= ZIEL && nach < SPALTE) {
            return einzeln && passtZiel(k, nach);
        }
        if (nach >= SPALTE) {
            return passtSpalte(k, nach);
        }
        return false;
    }

    /** Bewegung ausfuehren; false, wenn sie nicht erlaubt ist. */
    boolean bewegen(int von, int index, int nach) {
        if (!erlaubt(von, index, nach)) {
            return false;
        }
        // The snapshot is taken before anything changes, so zurueck restores the state before this
        // move.
        merken();
        // subList is a view, so it is copied before clearing.
        List<Integer> teil = new ArrayList<>(
                st[von].subList(index, st[von].size()));
        st[von].subList(index, st[von].size()).clear();
        st[nach].addAll(teil);
        if (nach >= ZIEL && nach < SPALTE) {
            punkte += 10;
        }
        if (von == ABLAGE && nach >= SPALTE) {
            punkte += 5;
        }
        if (von >= ZIEL && von < SPALTE) {
            punkte = Math.max(0, punkte - 15);
        }
        if (von >= SPALTE) {
            // A column whose open cards were all moved away turns its new top card face up for 5
            // points. Because verdeckt was above zero and equals the remaining size, the column
            // still holds a card. Example: 3 cards with verdeckt 2, moving index 2 leaves 2 cards
            // and verdeckt becomes 1.
            if (verdeckt[von] > 0 && verdeckt[von] >= st[von].size()) {
                verdeckt[von] = st[von].size() - 1;
                punkte += 5;
            }
        }
        zuege++;
        return true;
    }

    /** Stapel ziehen oder Ablage zurueckwenden. */
    boolean ziehen() {
        if (st[TALON].isEmpty() && st[ABLAGE].isEmpty()) {
            return false;
        }
        merken();
        if (st[TALON].isEmpty()) {
            List<Integer> ab = st[ABLAGE];
            // Reading the waste from its end puts the first drawn card back on top of the stock,
            // so every pass deals the cards in the same order.
            for (int i = ab.size() - 1; i >= 0; i--) {
                st[TALON].add(ab.get(i));
            }
            ab.clear();
            durchgaenge++;
            // The 100-point penalty for turning the waste over applies only when drawing one card,
            // and again on every pass.
            if (ziehAnzahl == 1) {
                punkte = Math.max(0, punkte - 100);
            }
        } else {
            // Draws fewer cards when the stock runs out. With three-card draw the last card taken
            // ends up on top of the waste.
            for (int i = 0; i < ziehAnzahl && !st[TALON].isEmpty();
                    i++) {
                List<Integer> tal = st[TALON];
                st[ABLAGE].add(tal.remove(tal.size() - 1));
            }
        }
        zuege++;
        return true;
    }

    /** Bestes Ziel fuer die Folge ab index aus von (Doppelklick). */
    int autoZiel(int von, int index) {
        if (!folgeBeweglich(von, index)) {
            return -1;
        }
        int entleert = -1;
        // Only a single top card may go to a foundation, and a foundation is preferred over any
        // column.
        if (index == st[von].size() - 1) {
            for (int z = ZIEL; z < SPALTE; z++) {
                if (passtZiel(st[von].get(index), z)) {
                    return z;
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            // Starts from the column to the right of the source and wraps around. Example: von 8
            // checks columns 9, 10, 11, 12, 6, 7 and 8, and 8 is skipped.
            int s = SPALTE + (von >= SPALTE
                    ? (((von - SPALTE) + 1 + i) % 7) : i);
            if (s == von || !erlaubt(von, index, s)) {
                continue;
            }
            if (!st[s].isEmpty()) {
                return s;
            }
            // An empty column is only a fallback after all non-empty targets. A whole column moved
            // from index 0 is never offered one.
            if (entleert < 0 && (von < SPALTE || index != 0)) {
                entleert = s;
            }
        }
        return entleert;
    }

    boolean gewonnen() {
        for (int z = ZIEL; z < SPALTE; z++) {
            if (st[z].size() != 13) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lassen sich die restlichen Karten automatisch auf die Ziele legen?
     * Das gilt nur, wenn Talon und Ablage leer sind, keine Spaltenkarte
     * mehr verdeckt ist und die Partie noch nicht gewonnen ist.
     */
    boolean loesbarAutomatisch() {
        // Requiring 52 cards keeps an empty game from the load constructor from counting as
        // finished automatically.
        if (anzahlKarten() != 52
                || !st[TALON].isEmpty()
                || !st[ABLAGE].isEmpty()) {
            return false;
        }
        for (int s = SPALTE; s < STAPEL; s++) {
            if (verdeckt[s] > 0) {
                return false;
            }
        }
        return !gewonnen();
    }

    /** Ein Auto-Bewegung: offene Karte zum Ziel oder null. */
    int[] autoSchritt() {
        int bestVon = -1;
        // 99 is above every value, so the lowest-valued playable card goes up first. On a tie the
        // lower stack number wins.
        int bestWert = 99;
        for (int s = ABLAGE; s < STAPEL; s++) {
            if (s >= ZIEL && s < SPALTE) {
                continue;
            }
            int o = oben(s);
            if (o < 0) {
                continue;
            }
            if (s >= SPALTE && st[s].size() - 1 < verdeckt[s]) {
                continue;
            }
            for (int z = ZIEL; z < SPALTE; z++) {
                if (passtZiel(o, z) && wert(o) < bestWert) {
                    bestWert = wert(o);
                    bestVon = s;
                }
            }
        }
        if (bestVon < 0) {
            return null;
        }
        int o = oben(bestVon);
        for (int z = ZIEL; z < SPALTE; z++) {
            if (passtZiel(o, z)) {
                // Runs through bewegen, so the automatic move is scored and can be undone like a
                // manual one.
                bewegen(bestVon, st[bestVon].size() - 1, z);
                return new int[] {bestVon, z};
            }
        }
        return null;
    }

    /** Ein sinnvoller Zug fuer den Tipp oder null. */
    int[] tipp() {
        // Zuege auf die Ziele zuerst.
        for (int s = ABLAGE; s < STAPEL; s++) {
            if (s >= ZIEL && s < SPALTE) {
                continue;
            }
            int o = st[s].size() - 1;
            if (o >= 0 && folgeBeweglich(s, o)) {
                for (int z = ZIEL; z < SPALTE; z++) {
                    if (passtZiel(st[s].get(o), z)) {
                        return new int[] {s, o, z};
                    }
                }
            }
        }
        // Offene Folge einer Spalte auf eine andere Spalte legen.
        for (int s = SPALTE; s < STAPEL; s++) {
            int folge = verdeckt[s];
            if (folge >= st[s].size()) {
                continue;
            }
            // A king that already lies at the bottom with nothing hidden gains nothing by moving
            // to another empty column.
            if (folge == 0 && wert(st[s].get(0)) == 13) {
                continue;
            }
            for (int t = SPALTE; t < STAPEL; t++) {
                if (erlaubt(s, folge, t)) {
                    return new int[] {s, folge, t};
                }
            }
        }
        int o = st[ABLAGE].size() - 1;
        if (o >= 0) {
            for (int s = SPALTE; s < STAPEL; s++) {
                if (erlaubt(ABLAGE, o, s)) {
                    return new int[] {ABLAGE, o, s};
                }
            }
        }
        if (!st[TALON].isEmpty() || !st[ABLAGE].isEmpty()) {
            // Index -1 marks a draw from the stock rather than a card move.
            return new int[] {TALON, -1, ABLAGE};
        }
        return null;
    }

    private void merken() {
        @SuppressWarnings("unchecked")
        List<Integer>[] kopie = new List[STAPEL];
        for (int i = 0; i < STAPEL; i++) {
            kopie[i] = new ArrayList<>(st[i]);
        }
        rueckSt.add(kopie);
        // Layout: the STAPEL verdeckt values, then zuege, punkte and durchgaenge. rueck and
        // rueckSt stay index-aligned.
        int[] z = new int[STAPEL + 3];
        System.arraycopy(verdeckt, 0, z, 0, STAPEL);
        z[STAPEL] = zuege;
        z[STAPEL + 1] = punkte;
        z[STAPEL + 2] = durchgaenge;
        rueck.add(z);
        // At most 200 undo steps are kept. The oldest one is dropped from both lists together.
        if (rueck.size() > 200) {
            rueck.remove(0);
            rueckSt.remove(0);
        }
    }

    boolean kannZurueck() {
        return !rueck.isEmpty();
    }

    /** Letzten Zug ungeschehen machen, mit Strafabzug von 5 Punkten. */
    boolean zurueck() {
        if (rueck.isEmpty()) {
            return false;
        }
        List<Integer>[] kopie = rueckSt.remove(rueckSt.size() - 1);
        int[] z = rueck.remove(rueck.size() - 1);
        for (int i = 0; i < STAPEL; i++) {
            st[i].clear();
            st[i].addAll(kopie[i]);
        }
        System.arraycopy(z, 0, verdeckt, 0, STAPEL);
        // The undo itself counts as a move, and it costs 5 points with a floor of zero.
        zuege = z[STAPEL] + 1;
        punkte = Math.max(0, z[STAPEL + 1] - 5);
        durchgaenge = z[STAPEL + 2];
        return true;
    }

    /** Spielstand als eine Zeile ohne Zeilenumbrueche. */
    String alsText() {
        StringBuilder s = new StringBuilder();
        s.append(ziehAnzahl).append(';').append(zuege).append(';')
                .append(punkte).append(';').append(durchgaenge);
        for (int i = 0; i < STAPEL; i++) {
            s.append(';').append(verdeckt[i]).append(':');
            for (int n : st[i]) {
                // Two letters per card: the upper-case letter is n / 26 and the lower-case letter
                // is n % 26. Example: card 30 gives "Be", 0 gives "Aa" and 51 gives "Bz".
                s.append((char) ('A' + n / 26))
                        .append((char) ('a' + n % 26));
            }
        }
        return s.toString();
    }

    static PatienceLogik ausText(String text) {
        try {
            // Limit -1 keeps trailing empty fields, so empty stacks at the end still count toward
            // the 17 fields.
            String[] f = text.split(";", -1);
            if (f.length != STAPEL + 4) {
                return null;
            }
            PatienceLogik g = new PatienceLogik(
                    Integer.parseInt(f[0]));
            g.zuege = Integer.parseInt(f[1]);
            g.punkte = Integer.parseInt(f[2]);
            g.durchgaenge = Integer.parseInt(f[3]);
            boolean[] gesehen = new boolean[52];
            for (int i = 0; i < STAPEL; i++) {
                String[] teile = f[4 + i].split(":", -1);
                g.verdeckt[i] = Integer.parseInt(teile[0]);
                String karten = teile[1];
                // A single trailing character without a partner is ignored.
                for (int j = 0; j + 1 < karten.length(); j += 2) {
                    int n = (karten.charAt(j) - 'A') * 26
                            + (karten.charAt(j + 1) - 'a');
                    // Rejecting duplicates together with the check for 52 cards means each card
                    // occurs exactly once.
                    if (n < 0 || n > 51 || gesehen[n]) {
                        return null;
                    }
                    gesehen[n] = true;
                    g.st[i].add(n);
                }
            }
            if (g.anzahlKarten() != 52
                    || (g.ziehAnzahl != 1
                    && g.ziehAnzahl != 3)) {
                return null;
            }
            return g;
        } catch (RuntimeException zerstoert) {
            return null;
        }
    }

    int anzahlKarten() {
        int s = 0;
        for (List<Integer> p : st) {
            s += p.size();
        }
        return s;
    }

    static int karte(int farbe, int wert) {
        // This is the inverse of farbe and wert. Example: karte(2, 1) is 26.
        return farbe * 13 + wert - 1;
    }
}
