/*
 * Exercises the chess rules through their public calls. Squares are named in algebraic form and
 * converted with feld, moves are looked up with finde and applied with ziehen, and the result is
 * read back through stand, imSchach and fen. The ziehe helper plays a list of coordinate moves and
 * fails on the first one that finde cannot match or that ziehen rejects. The perft test also
 * checks that each starting FEN comes back unchanged after the search.
 */
package de.zalnevex.design;

import static de.zalnevex.design.SchachLogik.feld;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SchachLogikTest {

    /**
     * Each move string holds origin then target, so "f2f3" splits into "f2" and "f3". The third
     * argument to finde is the promotion choice, 0 when none is given. A result of 0 means no
     * legal move matched, and the assertion message names the failing string.
     */
    private static void ziehe(SchachLogik s, String... zuege) {
        for (String z : zuege) {
            int zug = s.finde(feld(z.substring(0, 2)), feld(z.substring(2, 4)), 0);
            assertNotEquals(z, 0, zug);
            assertTrue(z, s.ziehen(zug));
        }
    }

    @Test
    public void partieEndetImMatt() {
        SchachLogik s = new SchachLogik();
        // The chess starting position has 20 legal moves: 16 pawn moves and 4 knight moves.
        assertEquals(20, s.legaleZuege().size());
        // A pawn cannot go from e2 to e5, so finde finds nothing. A move word built by hand for
        // that step is refused by ziehen, which returns false instead of applying it.
        assertEquals(0, s.finde(feld("e2"), feld("e5"), 0));
        assertFalse(s.ziehen(SchachLogik.zug(feld("e2"), feld("e5"), 0, SchachLogik.NORMAL)));
        // After these four half-moves white is in check and has no way out, so the game ends in
        // mate.
        ziehe(s, "f2f3", "e7e5", "g2g4", "d8h4");
        assertTrue(s.imSchach());
        assertEquals(SchachLogik.MATT, s.stand());
        // Taking back the mating move reopens the game. The FEN then shows black to move, g3 as
        // the en-passant square left by the two-step g2g4, and the move counter still at 2.
        assertTrue(s.partieZurueck());
        assertEquals(SchachLogik.OFFEN, s.stand());
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq g3 0 2", s.fen());
    }

    @Test
    public void perftTrifftBekannteZahlen() {
        String[] fen = {SchachLogik.START,
                "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1",
                "8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - - 0 1",
                "r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1",
                "rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R w KQ - 1 8"};
        // The arrays tiefe, knoten and fen are read in parallel by index, and knoten holds the
        // expected leaf count at that depth.
        int[] tiefe = {3, 3, 4, 3, 3};
        long[] knoten = {8902, 97862, 43238, 9467, 62379};
        for (int i = 0; i < fen.length; i++) {
            SchachLogik s = new SchachLogik(fen[i]);
            assertEquals(fen[i], knoten[i], s.perft(tiefe[i]));
            // perft must undo every move it tries, so the position is identical afterwards.
            assertEquals(fen[i], s.fen());
        }
    }

    @Test
    public void rochadeUndUmwandlung() {
        // Nothing stands between the kings and rooks, and all four castling rights are set, so
        // short castling e1g1 is legal. Afterwards the rook stands on f1 and h1 is empty.
        SchachLogik s = new SchachLogik("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        ziehe(s, "e1g1");
        assertEquals(SchachLogik.KOENIG, s.brett[feld("g1")]);
        assertEquals(SchachLogik.TURM, s.brett[feld("f1")]);
        assertEquals(0, s.brett[feld("h1")]);
        assertTrue(s.fen().startsWith("r3k2r/8/8/8/8/8/8/R4RK1 b kq "));
        assertTrue(s.partieZurueck());
        ziehe(s, "a1a8");                                    // Turm schlägt Turm: beide langen Rechte weg
        assertTrue(s.fen().contains(" b Kk "));

        // Castling is refused if the king starts in check or passes through or lands on an
        // attacked square. The rook on f8 covers f1, the one on d8 covers d1, and the one on e8
        // checks the king on e1. A rook on b8 only hits b1, which the rook crosses but the king
        // does not, so long castling stays legal.
        assertEquals(0, new SchachLogik("4kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1").finde(feld("e1"), feld("g1"), 0));
        assertEquals(0, new SchachLogik("3rk3/8/8/8/8/8/8/R3K2R w KQ - 0 1").finde(feld("e1"), feld("c1"), 0));
        assertEquals(0, new SchachLogik("4r1k1/8/8/8/8/8/8/R3K2R w KQ - 0 1").finde(feld("e1"), feld("g1"), 0));
        assertNotEquals(0, new SchachLogik("1r2k3/8/8/8/8/8/8/R3K2R w KQ - 0 1").finde(feld("e1"), feld("c1"), 0));

        // With promotion choice 0 the move that finde returns carries a queen, which umw reads
        // back. Passing SPRINGER instead selects the knight.
        SchachLogik u = new SchachLogik("8/P6k/8/8/8/8/8/K7 w - - 0 1");
        assertEquals(SchachLogik.DAME, SchachLogik.umw(u.finde(feld("a7"), feld("a8"), 0)));
        assertTrue(u.ziehen(u.finde(feld("a7"), feld("a8"), SchachLogik.SPRINGER)));
        assertEquals(SchachLogik.SPRINGER, u.brett[feld("a8")]);
    }

    @Test
    public void remisRegeln() {
        // The black king on h8 is not in check, and the queen on f7 together with the white king
        // on g6 covers g8, g7 and h7, so black has no move and the game is stalemate.
        assertEquals(SchachLogik.PATT, new SchachLogik("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").stand());
        // A halfmove clock of 100 already gives the fifty-move draw, even with a rook left on the
        // board.
        assertEquals(SchachLogik.REMIS_50, new SchachLogik("8/8/8/4k3/8/8/8/R3K3 w - - 100 80").stand());
        // A lone bishop counts as too little material, and so do two bishops on same-coloured
        // squares (c8 and d1). Knight plus bishop keeps the game open.
        assertEquals(SchachLogik.REMIS_MATERIAL, new SchachLogik("8/8/8/4k3/8/8/8/3BK3 w - - 0 1").stand());
        assertEquals(SchachLogik.REMIS_MATERIAL, new SchachLogik("2b5/8/8/4k3/8/8/8/3BK3 w - - 0 1").stand());
        assertEquals(SchachLogik.OFFEN, new SchachLogik("8/8/8/4k3/8/8/8/2NBK3 w - - 0 1").stand());

        SchachLogik s = new SchachLogik();
        // Moving both knights out and back restores the start. The position then stands for the
        // second time, and after the second round for the third time, which stand reports as a
        // repetition draw.
        ziehe(s, "g1f3", "g8f6", "f3g1", "f6g8");
        assertEquals(SchachLogik.OFFEN, s.stand());
        ziehe(s, "g1f3", "g8f6", "f3g1", "f6g8");
        assertEquals(SchachLogik.REMIS_WIEDERHOLUNG, s.stand());
    }
}
