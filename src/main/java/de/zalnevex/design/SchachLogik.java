/*
 * Implements chess rules and a small move search without graphics on a 64-int board, where
 * positive values are White, negative values are Black, and the magnitude is the piece strength.
 * Moves are plain ints: bits 0-5 hold the origin square, 6-11 the target, 12-14 the promotion
 * strength and 16-17 the move kind. setzeFen and fen convert to and from FEN. pseudo generates
 * moves, and legal, perft and the search filter them by calling machen, testing whether the
 * mover's king is attacked, then calling zuruecknehmen. All of these share the mutable board
 * fields and one undo stack, so every machen must be undone in reverse order before the position
 * is read elsewhere. ziehen and partieZurueck maintain the game record and repetition keys that
 * stand relies on, and besterZug runs an alpha-beta negamax with a capture-only extension scored
 * by bewerten.
 */
package de.zalnevex.design;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Schachregeln und eine kleine Zugsuche ohne Grafik.
 *
 * <p>Brett: 64 Felder, Feldindex = Reihe*8 + Linie (a1=0, h8=63). Wert > 0
 * heißt Weiß, Wert < 0 Schwarz. Der Zug ist einfach eine Ganzzahl
 * (bit-codiert), ohne eigene Klasse.
 */
final class SchachLogik {

  /** Spielstand nach den Regeln. */
  static final int OFFEN = 0,
                   MATT = 1,
                   PATT = 2,
                   REMIS_50 = 3,
                   REMIS_MATERIAL = 4,
                   REMIS_WIEDERHOLUNG = 5;

  /** Start-Stellung. */
  static final String START =
      "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

  /** Figur-Stärken (Vorzeichen = Farbe). Leer, Bauer, Springer, Läufer, Turm, Dame, König. */
  static final int LEER = 0, BAUER = 1, SPRINGER = 2, LAEUFER = 3,
                   TURM = 4, DAME = 5, KOENIG = 6;

  /** Zug-Art in den Bits 16..17. */
  static final int NORMAL = 0, EN_PASSANT = 1, ROCHADE = 2, DOPPEL = 3;

  /** Rochade-Rechte als Bits (Weiß kurz/lang, Schwarz kurz/lang). */
  static final int WK = 1, WD = 2, SK = 4, SD = 8;

  /**
   * Colour doubles as a sign: multiplying a board value by amZug makes the side to move's pieces
   * positive and the opponent's negative.
   */
  static final int WEISS = 1, SCHWARZ = -1;

  /** Springer-Sprünge als Feld-Änderung und als Linie/Reihe-Änderung, dazu die Richtungen der Figuren. */
  private static final int[]   SPR = {17, 15, 10, 6, -6, -10, -15, -17};
  /**
   * Knight jumps as (file, rank) offsets, so callers bound-check each coordinate separately and a
   * jump cannot wrap across the board edge.
   */
  private static final int[][] SPR_D = {{1,2},{-1,2},{2,1},{-2,1},{2,-1},{-2,-1},{1,-2},{-1,-2}};
  private static final int[][] DIAG = {{1,1},{-1,1},{1,-1},{-1,-1}};
  private static final int[][] GERADE = {{1,0},{-1,0},{0,1},{0,-1}};
  private static final int[][] ALLE8 = {{1,1},{-1,1},{1,-1},{-1,-1},{1,0},{-1,0},{0,1},{0,-1}};

  /** Material-Wert je Stärke (Index = Betrag der Figur). */
  static final int[] WERT = {0, 100, 320, 330, 500, 900, 0};

  /** Positions-Tabelle (weiß-Sicht, Rohwerte ab Reihe 8), Index = Stärke des Eigenen. */
  private static final int[][] TAB = new int[7][];
  /**
   * King table used by bewerten instead of TAB[KOENIG] once little non-pawn material is left.
   */
  private static final int[] KOENIG_ENDE;
  static {
    // Tables are written with rank 8 on top; spiegel flips the rows so index a1=0 lines up, e.g.
    // the first written entry (a8) lands at gespiegelt[56].
    TAB[BAUER] = spiegel(new int[]{
          0,  0,  0,  0,  0,  0,  0,  0,
         50, 50, 50, 50, 50, 50, 50, 50,
         10, 10, 20, 30, 30, 20, 10, 10,
          5,  5, 10, 25, 25, 10,  5,  5,
          0,  0,  0, 20, 20,  0,  0,  0,
          5, -5,-10,  0,  0,-10, -5,  5,
          5, 10, 10,-20,-20, 10, 10,  5,
          0,  0,  0,  0,  0,  0,  0,  0});
    TAB[SPRINGER] = spiegel(new int[]{
        -50,-40,-30,-30,-30,-30,-40,-50,
        -40,-20,  0,  0,  0,  0,-20,-40,
        -30,  0, 10, 15, 15, 10,  0,-30,
        -30,  5, 15, 20, 20, 15,  5,-30,
        -30,  0, 15, 20, 20, 15,  0,-30,
        -30,  5, 10, 15, 15, 10,  5,-30,
        -40,-20,  0,  5,  5,  0,-20,-40,
        -50,-40,-30,-30,-30,-30,-40,-50});
    TAB[LAEUFER] = spiegel(new int[]{
        -20,-10,-10,-10,-10,-10,-10,-20,
        -10,  0,  0,  0,  0,  0,  0,-10,
        -10,  0,  5, 10, 10,  5,  0,-10,
        -10,  5,  5, 10, 10,  5,  5,-10,
        -10,  0, 10, 10, 10, 10,  0,-10,
        -10, 10, 10, 10, 10, 10, 10,-10,
        -10,  5,  0,  0,  0,  0,  5,-10,
        -20,-10,-10,-10,-10,-10,-10,-20});
    TAB[TURM] = spiegel(new int[]{
          0,  0,  0,  0,  0,  0,  0,  0,
          5, 10, 10, 10, 10, 10, 10,  5,
         -5,  0,  0,  0,  0,  0,  0, -5,
         -5,  0,  0,  0,  0,  0,  0, -5,
         -5,  0,  0,  0,  0,  0,  0, -5,
         -5,  0,  0,  0,  0,  0,  0, -5,
         -5,  0,  0,  0,  0,  0,  0, -5,
          0,  0,  0,  5,  5,  0,  0,  0});
    TAB[DAME] = spiegel(new int[]{
        -20,-10,-10, -5, -5,-10,-10,-20,
        -10,  0,  0,  0,  0,  0,  0,-10,
        -10,  0,  5,  5,  5,  5,  0,-10,
         -5,  0,  5,  5,  5,  5,  0, -5,
          0,  0,  5,  5,  5,  5,  0, -5,
        -10,  5,  5,  5,  5,  5,  0,-10,
        -10,  0,  5,  0,  0,  0,  0,-10,
        -20,-10,-10, -5, -5,-10,-10,-20});
    TAB[KOENIG] = spiegel(new int[]{
        -30,-40,-40,-50,-50,-40,-40,-30,
        -30,-40,-40,-50,-50,-40,-40,-30,
        -30,-40,-40,-50,-50,-40,-40,-30,
        -30,-40,-40,-50,-50,-40,-40,-30,
        -20,-30,-30,-40,-40,-30,-30,-20,
        -10,-20,-20,-20,-20,-20,-20,-10,
         20, 20,  0,  0,  0,  0, 20, 20,
         20, 30, 10,  0,  0, 10, 30, 20});
    // All-zero row so TAB has no null entry at index 0.
    TAB[0] = new int[64];   // Leer
    KOENIG_ENDE = spiegel(new int[]{
        -50,-40,-30,-20,-20,-30,-40,-50,
        -30,-20,-10,  0,  0,-10,-20,-30,
        -30,-10, 20, 30, 30, 20,-10,-30,
        -30,-10, 30, 40, 40, 30,-10,-30,
        -30,-10, 30, 40, 40, 30,-10,-30,
        -30,-10, 20, 30, 30, 20,-10,-30,
        -30,-30,  0,  0,  0,  0,-30,-30,
        -50,-30,-30,-30,-30,-30,-30,-50});
  }

  /** Stellung: Wert je Feld. +figur für Weiß, -für Schwarz. */
  final int[] brett = new int[64];

  /** Wer ist am Zug, Rochade-Rechte, en-passant-Feld und Zähler. */
  int   amZug = WEISS;
  /**
   * Bit set of WK, WD, SK and SD; machen clears bits through rechteMaske.
   */
  int   rochade = WK | WD | SK | SD;
  /**
   * Square a pawn skipped on its last double step, capturable en passant on the next ply; -1 when
   * there is none.
   */
  int   epFeld = -1;
  /**
   * Plies since the last pawn move or capture; 100 plies triggers the fifty-move draw.
   */
  int   halbzuege = 0;
  /**
   * FEN full-move number, increased after each Black move.
   */
  int   zugNummer = 1;

  /** Rückgängig-Stapel (Zug, Geschlagene, Sonder-Zustand). */
  private final int[] uZug = new int[1024], uGeschl = new int[1024],
                      uRoch = new int[1024], uEp = new int[1024],
                      uHalb = new int[1024];
  /**
   * Count of pushed undo records, which is also the index of the next free slot in the u* arrays.
   */
  private int uTiefe = 0;

  /** Stellung als Wiederholungs-Schlüssel (ohne die laufenden Zähler). */
  private final List<String> verlauf = new ArrayList<>();

  /** Gezogene Züge der Partie. */
  final List<Integer> partie = new ArrayList<>();

  /**
   * Starts from the standard initial position.
   */
  SchachLogik() {
    setzeFen(START);
  }

  /** Brett mit der Stellung aus einer FEN. */
  SchachLogik(String aufbau) {
    setzeFen(aufbau);
  }

  /** Stellung aus FEN laden. */
  void setzeFen(String fen) {
    // Only the placement field is required; missing later fields fall back to White to move, no
    // castling rights, no en passant square, clock 0 and move 1.
    String[] teil = fen.trim().split("\\s+");
    Arrays.fill(brett, 0);
    // FEN lists rank 8 first, starting from the a-file, hence row 7 and column 0.
    int reihe = 7, linie = 0;
    for (char ch : teil[0].toCharArray()) {
      if (ch == '/') {
        reihe--;
        linie = 0;
      } else if (Character.isDigit(ch)) {
        // A digit skips that many empty squares on the current rank.
        linie += ch - '0';
      } else {
        // The position in "pnbrqk" plus one matches BAUER..KOENIG, e.g. 'N' gives index 1, so
        // strength 2, and the uppercase letter keeps it positive for White.
        int stark = "pnbrqk".indexOf(Character.toLowerCase(ch)) + 1;
        brett[reihe * 8 + linie] =
            Character.isUpperCase(ch) ? stark : -stark;
        linie++;
      }
    }
    amZug = teil.length > 1 && teil[1].equals("b") ? SCHWARZ : WEISS;
    rochade = 0;
    if (teil.length > 2) {
      if (teil[2].contains("K")) rochade |= WK;
      if (teil[2].contains("Q")) rochade |= WD;
      if (teil[2].contains("k")) rochade |= SK;
      if (teil[2].contains("q")) rochade |= SD;
    }
    // The en passant field is parsed with feld, e.g. "e3" gives 2*8+4 = 20.
    epFeld = teil.length > 3 && !teil[3].equals("-") ? feld(teil[3]) : -1;
    halbzuege = teil.length > 4 ? Integer.parseInt(teil[4]) : 0;
    zugNummer = teil.length > 5 ? Integer.parseInt(teil[5]) : 1;
    // Loading a position empties the undo stack, the game list and the history, so the loaded
    // position becomes the first repetition key and cannot be undone past.
    uTiefe = 0;
    verlauf.clear();
    partie.clear();
    verlauf.add(schluessel());
  }

  /** Stellung als FEN zurück. */
  String fen() {
    StringBuilder sb = new StringBuilder();
    for (int reihe = 7; reihe >= 0; reihe--) {
      // Counts a run of empty squares so it can be written as a single digit.
      int leer = 0;
      for (int linie = 0; linie < 8; linie++) {
        int stark = brett[reihe * 8 + linie];
        if (stark == 0) {
          leer++;
        } else {
          // Flushes the pending empty count before writing the piece letter.
          if (leer > 0) sb.append(leer);
          leer = 0;
          char ch = "pnbrqk".charAt(Math.abs(stark) - 1);
          sb.append(stark > 0 ? Character.toUpperCase(ch) : ch);
        }
      }
      if (leer > 0) sb.append(leer);
      if (reihe > 0) sb.append('/');
    }
    sb.append(amZug == WEISS ? " w " : " b ");
    // Castling letters always come out in KQkq order, and "-" is used when no right is left.
    String r =
        ((rochade & WK) != 0 ? "K" : "") + ((rochade & WD) != 0 ? "Q" : "")
        + ((rochade & SK) != 0 ? "k" : "") + ((rochade & SD) != 0 ? "q" : "");
    sb.append(r.isEmpty() ? "-" : r).append(' ');
    sb.append(epFeld >= 0 ? name(epFeld) : "-")
        .append(' ').append(halbzuege).append(' ').append(zugNummer);
    return sb.toString();
  }

  // ---- Felder & Züge -----------------------------------------------------

  static int feld(String alges) {
    // Expects a lowercase file letter followed by a rank digit, e.g. "e4" gives (4-1)*8 + 4 = 28.
    return (alges.charAt(1) - '1') * 8 + (alges.charAt(0) - 'a');
  }

  static String name(int feld) {
    // Inverse of feld: 28 has file 4 and rank 3, which gives "e4".
    return "" + (char) ('a' + linie(feld)) + (char) ('1' + reihe(feld));
  }

  static String text(int zug) {
    String s = name(von(zug)) + name(nach(zug));
    // Promotion strengths 2..5 index "nbrq" after subtracting 2, e.g. a queen (5) on e7-e8 gives
    // "e7e8q".
    return umw(zug) != 0 ? s + "nbrq".charAt(umw(zug) - 2) : s;
  }

  static int von(int zug) {
    return zug & 63;
  }

  static int nach(int zug) {
    return zug >> 6 & 63;
  }

  static int umw(int zug) {
    // Three bits, enough for strengths up to KOENIG.
    return zug >> 12 & 7;
  }

  static int art(int zug) {
    return zug >> 16 & 3;
  }

  /** Liniennummer (Spalte) eines Felds, 0..7. */
  static int linie(int feld) {
    return feld & 7;
  }

  /** Reihennummer (Zeile) eines Felds, 0..7. */
  static int reihe(int feld) {
    return feld >> 3;
  }

  static int zug(int von, int nach, int umw, int art) {
    // Example: zug(12, 28, 0, DOPPEL) = 12 + 28*64 + 3*65536 = 198412, the double step e2-e4.
    return von | nach << 6 | umw << 12 | art << 16;
  }

  // ---- Brett-Fakten ------------------------------------------------------

  /** Steht Feld unter Schlag einer Seite (Vorzeichen der Angreifer)? */
  boolean angegriffen(int feld, int angreifer) {
    // Works outward from the target square: pawns, knights and the king by fixed offsets, then
    // bishops, rooks and queens along rays.
    int linie = linie(feld), reihe = reihe(feld);
    // Bauern stehen zur Bewegungsrichtung zurück
    int bauernReihe = reihe - angreifer;
    // An attacking pawn of side angreifer stands one rank behind the square as seen from its direction
    // of travel.
    if (bauernReihe >= 0 && bauernReihe < 8) {
      // The file checks keep a pawn on the a- or h-file from being matched on the other side of
      // the board.
      if (linie > 0 && brett[bauernReihe * 8 + linie - 1] == angreifer * BAUER) return true;
      if (linie < 7 && brett[bauernReihe * 8 + linie + 1] == angreifer * BAUER) return true;
    }
    for (int[] d : SPR_D) {
      int linie2 = linie + d[0], reihe2 = reihe + d[1];
      if (linie2 >= 0 && linie2 < 8 && reihe2 >= 0 && reihe2 < 8
          && brett[reihe2 * 8 + linie2] == angreifer * SPRINGER) return true;
    }
    // An adjacent enemy king also counts as an attack, which keeps the two kings from moving next
    // to each other.
    for (int[] d : ALLE8) {
      int linie2 = linie + d[0], reihe2 = reihe + d[1];
      if (linie2 >= 0 && linie2 < 8 && reihe2 >= 0 && reihe2 < 8
          && brett[reihe2 * 8 + linie2] == angreifer * KOENIG) return true;
    }
    for (int[] r : DIAG) {
      int linie2 = linie + r[0], reihe2 = reihe + r[1];
      // A ray stops at the first occupied square; only a bishop or queen there gives a diagonal
      // attack, and only a rook or queen a straight one.
      while (linie2 >= 0 && linie2 < 8 && reihe2 >= 0 && reihe2 < 8) {
        int f = brett[reihe2 * 8 + linie2];
        if (f != 0) {
          if (f == angreifer * LAEUFER || f == angreifer * DAME) return true;
          break;
        }
        linie2 += r[0];
        reihe2 += r[1];
      }
    }
    for (int[] r : GERADE) {
      int linie2 = linie + r[0], reihe2 = reihe + r[1];
      while (linie2 >= 0 && linie2 < 8 && reihe2 >= 0 && reihe2 < 8) {
        int f = brett[reihe2 * 8 + linie2];
        if (f != 0) {
          if (f == angreifer * TURM || f == angreifer * DAME) return true;
          break;
        }
        linie2 += r[0];
        reihe2 += r[1];
      }
    }
    return false;
  }

  /**
   * Returns the first square holding that side's king, or -1; imSchach then reports no check.
   */
  int koenig(int seite) {
    for (int feld = 0; feld < 64; feld++) {
      if (brett[feld] == seite * KOENIG) return feld;
    }
    return -1;
  }

  /** Steht der König von [seite] gerade im Schach? */
  boolean imSchach(int seite) {
    int k = koenig(seite);
    return k >= 0 && angegriffen(k, -seite);
  }

  boolean imSchach() {
    return imSchach(amZug);
  }

  // ---- Züge erzeugen & ziehen --------------------------------------------

  /**
   * Pseudo-legale Züge (beachtet noch nicht den eigenen König) — in [zuege]
   * legen, Anzahl zurück. [nurSchlaege] = nur Schläge (für die Ruhe-Suche).
   */
  int pseudo(int[] zuege, boolean nurSchlaege) {
    int n = 0, seite = amZug;
    for (int feld = 0; feld < 64; feld++) {
      // The product is positive only for pieces of the side to move, and its value is their
      // strength.
      int f = brett[feld] * seite;
      if (f <= 0) continue;
      int linie = linie(feld), reihe = reihe(feld);
      switch (f) {
        case BAUER -> {
          // seite sets the direction: +8 squares for White, -8 for Black.
          int vor = feld + seite * 8;
          int letzte = seite == WEISS ? 7 : 0;
          int start = seite == WEISS ? 1 : 6;
          // With nurSchlaege pawn pushes are skipped, including push promotions; capture promotions
          // and en passant are still produced.
          if (vor >= 0 && vor < 64 && brett[vor] == 0 && !nurSchlaege) {
            if (reihe(vor) == letzte) {
              n = umwandlungen(zuege, n, feld, vor);
            } else {
              zuege[n++] = zug(feld, vor, 0, NORMAL);
              int vor2 = vor + seite * 8;
              // vor2 is only read when the pawn stands on its start rank, where two steps ahead is
              // still on the board.
              if (reihe == start && brett[vor2] == 0) {
                zuege[n++] = zug(feld, vor2, 0, DOPPEL);
              }
            }
          }
          // seite2 takes -1 and +1, the two diagonal capture files.
          for (int seite2 = -1; seite2 <= 1; seite2 += 2) {
            int linie2 = linie + seite2;
            // Skipping off-board files stops an edge pawn from wrapping onto the neighbouring
            // rank.
            if (linie2 < 0 || linie2 > 7) continue;
            int ziel = vor + seite2;
            if (ziel < 0 || ziel >= 64) continue;
            // A negative product means an enemy piece stands on the target.
            if (brett[ziel] * seite < 0) {
              if (reihe(ziel) == letzte) {
                n = umwandlungen(zuege, n, feld, ziel);
              } else {
                zuege[n++] = zug(feld, ziel, 0, NORMAL);
              }
            } else if (ziel == epFeld) {
              zuege[n++] = zug(feld, ziel, 0, EN_PASSANT);
            }
          }
        }
        case SPRINGER -> {
          for (int[] d : SPR_D) {
            n = einzel(zuege, n, feld, linie + d[0], reihe + d[1], nurSchlaege);
          }
        }
        default -> {
          if (f == LAEUFER || f == DAME) {
            for (int[] r : DIAG) n = strahl(zuege, n, feld, r, nurSchlaege);
          }
          if (f == TURM || f == DAME) {
            for (int[] r : GERADE) n = strahl(zuege, n, feld, r, nurSchlaege);
          }
          if (f == KOENIG) {
            for (int[] r : ALLE8) {
              n = einzel(zuege, n, feld, linie + r[0], reihe + r[1], nurSchlaege);
            }
            // Castling is never a capture, so it is left out in capture-only mode.
            if (!nurSchlaege) n = rochaden(zuege, n);
          }
        }
      }
    }
    return n;
  }

  private int umwandlungen(int[] zuege, int n, int von, int nach) {
    // Produces four moves from Dame (5) down to Springer (2), so the queen promotion comes first.
    for (int stark = DAME; stark >= SPRINGER; stark--) {
      zuege[n++] = zug(von, nach, stark, NORMAL);
    }
    return n;
  }

  private int einzel(int[] zuege, int n, int von, int linie, int reihe,
                     boolean nurSchlaege) {
    if (linie < 0 || linie > 7 || reihe < 0 || reihe > 7) return n;
    int feld = reihe * 8 + linie, f = brett[feld] * amZug;
    // An own piece blocks the target; in capture-only mode an empty square is also skipped.
    if (f > 0 || (nurSchlaege && f == 0)) return n;
    zuege[n++] = zug(von, feld, 0, NORMAL);
    return n;
  }

  private int strahl(int[] zuege, int n, int von, int[] r, boolean nurSchlaege) {
    int linie = linie(von) + r[0], reihe = reihe(von) + r[1];
    while (linie >= 0 && linie < 8 && reihe >= 0 && reihe < 8) {
      int feld = reihe * 8 + linie, f = brett[feld] * amZug;
      // An own piece ends the ray without a move; an enemy piece is added as a capture and then
      // ends it.
      if (f > 0) return n;
      if (f < 0 || !nurSchlaege) zuege[n++] = zug(von, feld, 0, NORMAL);
      if (f < 0) return n;
      linie += r[0];
      reihe += r[1];
    }
    return n;
  }

  private int rochaden(int[] zuege, int n) {
    // k is the a-file square of the mover's back rank: 0 for White, 56 for Black.
    int k = amZug == WEISS ? 0 : 56, seite = amZug;
    int kurz = seite == WEISS ? WK : SK, lang = seite == WEISS ? WD : SD;
    // Castling rights alone are not enough; the king must also still stand on the e-file.
    if (brett[k + 4] != seite * KOENIG) return n;
    // Short castling needs the f and g squares empty, the rook on h, and e, f and g not attacked.
    if ((rochade & kurz) != 0 && brett[k + 5] == 0 && brett[k + 6] == 0
        && brett[k + 7] == seite * TURM
        && !angegriffen(k + 4, -seite) && !angegriffen(k + 5, -seite)
        && !angegriffen(k + 6, -seite)) {
      zuege[n++] = zug(k + 4, k + 6, 0, ROCHADE);
    }
    // Long castling needs b, c and d empty, but only e, d and c must be free from attack.
    if ((rochade & lang) != 0 && brett[k + 3] == 0 && brett[k + 2] == 0
        && brett[k + 1] == 0 && brett[k] == seite * TURM
        && !angegriffen(k + 4, -seite) && !angegriffen(k + 3, -seite)
        && !angegriffen(k + 2, -seite)) {
      zuege[n++] = zug(k + 4, k + 2, 0, ROCHADE);
    }
    return n;
  }

  /** Legale Züge. */
  int legal(int[] zuege) {
    // After machen the turn has passed, so -amZug is the side that just moved; a move is kept only
    // when its own king is not attacked.
    int[] alle = new int[256];
    int n = pseudo(alle, false), ziel = 0;
    for (int i = 0; i < n; i++) {
      machen(alle[i]);
      if (!imSchach(-amZug)) zuege[ziel++] = alle[i];
      zuruecknehmen();
    }
    return ziel;
  }

  List<Integer> legaleZuege() {
    int[] zuege = new int[256];
    int n = legal(zuege);
    List<Integer> liste = new ArrayList<>(n);
    for (int i = 0; i < n; i++) liste.add(zuege[i]);
    return liste;
  }

  /** Zug ausführen, ohne Regelprüfung. */
  void machen(int zug) {
    // No legality check is made; callers must pass moves from the generator for the current
    // position.
    int von = von(zug), nach = nach(zug), art = art(zug),
        seite = amZug, figur = brett[von], geschlagen = brett[nach];
    // The undo record is written before the board changes, so zuruecknehmen can restore rights, en
    // passant square and clock.
    uZug[uTiefe] = zug;
    uRoch[uTiefe] = rochade;
    uEp[uTiefe] = epFeld;
    uHalb[uTiefe] = halbzuege;
    if (art == EN_PASSANT) {
      // The pawn taken en passant stands behind the target, e.g. White e5xd6 (43) removes the pawn
      // on d5 (35).
      geschlagen = brett[nach - seite * 8];
      brett[nach - seite * 8] = 0;
    }
    uGeschl[uTiefe] = geschlagen;
    uTiefe++;
    // A promotion puts the new strength on the target with the mover's sign.
    brett[nach] = umw(zug) != 0 ? umw(zug) * seite : figur;
    brett[von] = 0;
    if (art == ROCHADE) {
      if (nach > von) {
        // Short castling: the king ends on g, and the rook moves from h (nach+1) to f (nach-1).
        brett[nach - 1] = brett[nach + 1];
        brett[nach + 1] = 0;
      } else {
        // Long castling: the king ends on c, and the rook moves from a (nach-2) to d (nach+1).
        brett[nach + 1] = brett[nach - 2];
        brett[nach - 2] = 0;
      }
    }
    // The midpoint of a double step is the skipped square, e.g. e2-e4 gives (12+28)/2 = 20, e3.
    epFeld = art == DOPPEL ? (von + nach) / 2 : -1;
    halbzuege = Math.abs(figur) == BAUER || geschlagen != 0 ? 0 : halbzuege + 1;
    // Any move from or onto a king or rook home square clears the matching rights, so capturing
    // the rook on h8 also removes SK.
    rochade &= ~rechteMaske(von) & ~rechteMaske(nach);
    if (seite == SCHWARZ) zugNummer++;
    amZug = -seite;
  }

  void zuruecknehmen() {
    // Pops the latest record; seite recovers the side that made that move.
    int zug = uZug[--uTiefe], von = von(zug), nach = nach(zug),
        art = art(zug), seite = -amZug;
    amZug = seite;
    if (seite == SCHWARZ) zugNummer--;
    // A promoted piece turns back into a pawn, and seite equals seite*BAUER because BAUER is 1.
    int figur = umw(zug) != 0 ? seite : brett[nach];
    brett[von] = figur;
    if (art == EN_PASSANT) {
      brett[nach] = 0;
      // For en passant the target is emptied and the captured pawn goes back behind it.
      brett[nach - seite * 8] = uGeschl[uTiefe];
    } else {
      brett[nach] = uGeschl[uTiefe];
    }
    if (art == ROCHADE) {
      if (nach > von) {
        // Puts the castling rook back in its corner, mirroring the steps in machen.
        brett[nach + 1] = brett[nach - 1];
        brett[nach - 1] = 0;
      } else {
        brett[nach - 2] = brett[nach + 1];
        brett[nach + 1] = 0;
      }
    }
    rochade = uRoch[uTiefe];
    epFeld = uEp[uTiefe];
    halbzuege = uHalb[uTiefe];
  }

  /** Geschlagene Figur der letzten Rückgängig-Ebene (0 wenn keine). */
  int zuletztGeschlagen() {
    // Reads the top undo record without popping it.
    return uTiefe > 0 ? uGeschl[uTiefe - 1] : 0;
  }

  // ---- Partie --------------------------------------------------------------

  /** Zug in der Partie ziehen — ein nicht legaler Zug wird abgelehnt. */
  boolean ziehen(int zug) {
    // Only an exact int match with a generated legal move is accepted, so the kind and promotion
    // bits must agree; finde builds such a move from squares.
    for (int m : legaleZuege()) {
      if (m == zug) {
        machen(zug);
        partie.add(zug);
        verlauf.add(schluessel());
        return true;
      }
    }
    return false;
  }

  /** Legaler Zug nach Von/Nach — Umwandlung = Wunsch-Figurstärke, 0 für Dame. */
  int finde(int von, int nach, int umwandlung) {
    // Returns 0 when nothing matches; generated moves never share origin and target, so 0 cannot
    // be a real move. Non-promotion moves match whatever umwandlung is.
    for (int zug : legaleZuege()) {
      if (von(zug) == von && nach(zug) == nach
          && (umw(zug) == 0
              || umw(zug) == (umwandlung == 0 ? DAME : umwandlung))) {
        return zug;
      }
    }
    return 0;
  }

  /** Letzter Zug zurück, gibt true wenn einer da war. */
  boolean partieZurueck() {
    // Needs both a recorded game move and an undo record, and removes one ply from the board, the
    // game list and the history.
    if (partie.isEmpty() || uTiefe == 0) return false;
    zuruecknehmen();
    partie.remove(partie.size() - 1);
    verlauf.remove(verlauf.size() - 1);
    return true;
  }

  // ---- Spielstand -----------------------------------------------------------

  /** Wiederholungs-Schlüssel: FEN ohne die laufenden Zähler. */
  private String schluessel() {
    String s = fen();
    // Cuts off the last two fields, the clock and the move number, e.g. "... w KQkq - 0 1" becomes
    // "... w KQkq -".
    return s.substring(0, s.lastIndexOf(' ', s.lastIndexOf(' ') - 1));
  }

  int stand() {
    // Mate and stalemate are checked before the draw rules, so a mate on the hundredth ply still
    // reports MATT.
    if (legal(new int[256]) == 0) return imSchach() ? MATT : PATT;
    if (halbzuege >= 100) return REMIS_50;
    if (zuWenigMaterial()) return REMIS_MATERIAL;
    String jetzt = verlauf.get(verlauf.size() - 1);
    int wiederholungen = 0;
    // The count includes the current entry itself, so a third occurrence of the position gives the
    // draw.
    for (String s : verlauf) {
      if (s.equals(jetzt)) wiederholungen++;
    }
    if (wiederholungen >= 3) return REMIS_WIEDERHOLUNG;
    return OFFEN;
  }

  /** Reicht das Material für kein Matt mehr (nur Könige und Leichtfiguren)? */
  boolean zuWenigMaterial() {
    int weiss = 0, schwarz = 0, laeufer = -1;
    boolean mehr = false;
    for (int feld = 0; feld < 64; feld++) {
      int f = Math.abs(brett[feld]);
      if (f == 0 || f == KOENIG) continue;
      // Any pawn, rook or queen means mating material remains.
      if (f == BAUER || f == TURM || f == DAME) return false;
      if (brett[feld] > 0) weiss++;
      else schwarz++;
      if (f == LAEUFER) {
        // nur die Feldfarbe zählt — gleichfarbige Läufer reichen nicht
        int farbe = (linie(feld) + reihe(feld)) & 1;
        // Bishops on both square colours, of either side, count as enough.
        if (laeufer >= 0 && laeufer != farbe) mehr = true;
        laeufer = farbe;
      } else {
        // Any knight sets mehr, unless it is the only minor piece on the board.
        mehr = true;
      }
    }
    // A single minor piece cannot mate; otherwise only same-coloured bishops are insufficient,
    // e.g. KB vs KB on light squares gives true, but KN vs KB gives false.
    if (weiss + schwarz <= 1) return true;
    return !mehr;
  }

  /**
   * Anzahl erreichbarer Stellungen in [tiefe] Halbzügen ab jetzt — ein
   * Korrektheitstest für die Zugregeln.
   */
  long perft(int tiefe) {
    // Counts leaf positions, with the same make, check and undo filter as legal.
    if (tiefe == 0) return 1;
    int[] zuege = new int[256];
    int n = pseudo(zuege, false);
    long summe = 0;
    for (int i = 0; i < n; i++) {
      machen(zuege[i]);
      if (!imSchach(-amZug)) summe += perft(tiefe - 1);
      zuruecknehmen();
    }
    return summe;
  }

  // ---- Bewertung (für die Computer-Züge) ------------------------------------

  private static int[] spiegel(int[] tab) {
    int[] gespiegelt = new int[64];
    for (int feld = 0; feld < 64; feld++) {
      // Reads the row mirrored across the board's middle, keeping the file.
      gespiegelt[feld] = tab[(7 - reihe(feld)) * 8 + linie(feld)];
    }
    return gespiegelt;
  }

  /** Stellungs-Wert aus Sicht der Seite am Zug (Punkte, + = diese Seite besser). */
  int bewerten() {
    int materialSumme = 0;
    for (int feld = 0; feld < 64; feld++) {
      int f = Math.abs(brett[feld]);
      // Only knights, bishops, rooks and queens of both sides are summed; the start position gives
      // 6400, against an endgame limit of 2600.
      if (f != 0 && f != KOENIG && f != BAUER) materialSumme += WERT[f];
    }
    boolean endspiel = materialSumme <= 2600;
    int bewertung = 0;
    for (int feld = 0; feld < 64; feld++) {
      int f = brett[feld];
      if (f == 0) continue;
      int stark = Math.abs(f);
      // Black pieces look up the mirrored square, e.g. a black pawn on e7 (52) reads index 12, the
      // e2 entry seen from White.
      int wert =
          WERT[stark]
          + (stark == KOENIG && endspiel
              ? KOENIG_ENDE[f > 0 ? feld : (7 - reihe(feld)) * 8 + linie(feld)]
              : TAB[stark][f > 0 ? feld : (7 - reihe(feld)) * 8 + linie(feld)]);
      bewertung += f > 0 ? wert : -wert;
    }
    // Negamax needs a score from the mover's side, hence the sign of amZug.
    return bewertung * amZug;
  }

  // ---- Computer-Zug ------------------------------------------------------------

  private volatile boolean abbruch;
  /**
   * Node budget of 400,000 per search ply; suche sets abbruch once it is exceeded.
   */
  private long knoten, knotenGrenze;

  void abbrechen() {
    abbruch = true;
  }

  /**
   * Bester Zug für die aktuelle Seite. Bei [streuung] > 0 bekommt jeder
   * Kandidat einen Zufallsaufschlag bis [streuung] Punkte.
   */
  int besterZug(int tiefe, int streuung, Random zufall) {
    abbruch = false;
    knoten = 0;
    knotenGrenze = tiefe * 400_000L;
    int[] zuege = new int[256];
    int n = legal(zuege);
    // 0 means there is no legal move.
    if (n == 0) return 0;
    sortieren(zuege, n);
    // Starting from the first sorted move means an early abort still returns a move.
    int gut = zuege[0], bestWert = Integer.MIN_VALUE, fenster = -1_000_000;
    for (int i = 0; i < n; i++) {
      machen(zuege[i]);
      // With streuung above 0 every candidate is searched with the full window, because the random
      // bonus added afterwards needs an exact score; with streuung 0 the beta bound shrinks to the
      // best score so far, and a move cut off there can never beat it.
      int wert = -suche(tiefe - 1, -1_000_000,
          streuung > 0 ? 1_000_000 : -fenster, 1);
      zuruecknehmen();
      // The aborted move's score is dropped, and the best of the fully searched candidates is
      // kept.
      if (abbruch) break;
      // The bonus is from 0 to streuung inclusive.
      if (streuung > 0) wert += zufall.nextInt(streuung + 1);
      if (wert > bestWert) {
        bestWert = wert;
        gut = zuege[i];
      }
      if (streuung == 0 && wert > fenster) fenster = wert;
    }
    return gut;
  }

  /** Negamax mit Alpha-Beta, Bewertung aus der Sicht von amZug im Knoten. */
  private int suche(int tiefe, int alpha, int beta, int ply) {
    if (++knoten > knotenGrenze) abbruch = true;
    if (tiefe <= 0) {
      // At the horizon mate is tested explicitly, because ruhe only looks at captures; ply -
      // 100000 scores shorter mates further from zero.
      if (imSchach() && !hatLegalenZug()) return ply - 100_000;
      return ruhe(alpha, beta, 0);
    }
    int[] zuege = new int[256];
    int n = pseudo(zuege, false);
    sortieren(zuege, n);
    int legalZuege = 0;
    for (int i = 0; i < n; i++) {
      machen(zuege[i]);
      if (imSchach(-amZug)) {
        zuruecknehmen();
        continue;
      }
      legalZuege++;
      int wert = -suche(tiefe - 1, -beta, -alpha, ply + 1);
      zuruecknehmen();
      // Fail-hard cutoff: the result is capped at beta.
      if (wert >= beta) return beta;
      if (wert > alpha) alpha = wert;
      if (abbruch) return alpha;
    }
    // No legal move means mate (a ply-based score) or stalemate (0).
    if (legalZuege == 0) return imSchach() ? ply - 100_000 : 0;
    if (halbzuege >= 100) return 0;   // 50-Züge-Remis
    return alpha;
  }

  /** Ruhe-Suche: nur Schläge. */
  private int ruhe(int alpha, int beta, int tiefe) {
    knoten++;
    // Stand-pat score: the side to move may decline all captures.
    int steh = bewerten();
    if (steh >= beta) return beta;
    if (steh > alpha) alpha = steh;
    // Stops after seven capture levels, or on abort.
    if (tiefe > 6 || abbruch) return alpha;
    int[] zuege = new int[128];
    int n = pseudo(zuege, true);
    sortieren(zuege, n);
    for (int i = 0; i < n; i++) {
      machen(zuege[i]);
      if (imSchach(-amZug)) {
        zuruecknehmen();
        continue;
      }
      int wert = -ruhe(-beta, -alpha, tiefe + 1);
      zuruecknehmen();
      if (wert >= beta) return beta;
      if (wert > alpha) alpha = wert;
    }
    return alpha;
  }

  /** Gibt es überhaupt einen legalen Zug? */
  private boolean hatLegalenZug() {
    // Returns at the first legal move found instead of counting them all.
    int[] zuege = new int[256];
    int n = pseudo(zuege, false);
    for (int i = 0; i < n; i++) {
      machen(zuege[i]);
      boolean imSchachDanach = imSchach(-amZug);
      zuruecknehmen();
      if (!imSchachDanach) return true;
    }
    return false;
  }

  /** Gute Züge zuerst (MVV-LVA für Schläge, Umwandlungen mit Aufschlag). */
  private void sortieren(int[] zuege, int n) {
    int[] score = new int[n];
    for (int i = 0; i < n; i++) {
      int opfer = Math.abs(brett[nach(zuege[i])]);
      // The en passant target square is empty, so the victim is set to a pawn.
      if (art(zuege[i]) == EN_PASSANT) opfer = BAUER;
      // Captures get 10000 + 10 times the victim's value minus a tenth of the attacker's, e.g.
      // pawn takes queen gives 18990 and queen takes pawn gives 10910; quiet moves get 0.
      score[i] = opfer > 0
          ? WERT[opfer] * 10 - WERT[Math.abs(brett[von(zuege[i])])] / 10 + 10_000
          : 0;
      if (umw(zuege[i]) != 0) score[i] += WERT[umw(zuege[i])] * 10;
    }
    // Insertion sort, descending; equal scores keep the generator's order.
    for (int i = 1; i < n; i++) {
      int zug = zuege[i], wert = score[i], j = i - 1;
      while (j >= 0 && score[j] < wert) {
        zuege[j + 1] = zuege[j];
        score[j + 1] = score[j];
        j--;
      }
      zuege[j + 1] = zug;
      score[j + 1] = wert;
    }
  }

  // ---- Kopie & Bestand -----------------------------------------------------

  /** Frisches Brett mit derselben Stellung. */
  SchachLogik kopie() {
    // Goes through FEN, so the copy has an empty undo stack, game list and history.
    return new SchachLogik(fen());
  }

  /** Anzahl aufgestellter Figuren je Stärke und Farbe. */
  HashMap<Integer, Integer> bestand() {
    // Keys are signed board values, e.g. the start position maps 1 to 8 white pawns and -1 to 8
    // black pawns.
    HashMap<Integer, Integer> zaehler = new HashMap<>();
    for (int f : brett) {
      if (f != 0) zaehler.merge(f, 1, Integer::sum);
    }
    return zaehler;
  }

  private static int rechteMaske(int feld) {
    // Home squares a1, h1, e1, a8, h8 and e8 map to the castling rights they affect.
    return switch (feld) {
      case 0 -> WD;
      case 7 -> WK;
      case 4 -> WK | WD;
      case 56 -> SD;
      case 63 -> SK;
      case 60 -> SK | SD;
      default -> 0;
    };
  }
}
