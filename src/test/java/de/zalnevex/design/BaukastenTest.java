/*
 * Tests the parsing of shared mix codes in Baukasten. A mix becomes a link, and the link comes
 * back as a Geteilt, whether it is given as a full link, an app link, a bare code or inside other
 * text. Broken or oversized input yields null. code() builds the bare form by hand: "1." followed
 * by unpadded URL-safe Base64 of the JSON.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BaukastenTest {

    private static String code(String json) {
        return "1." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void mixReistAlsLinkUndKommtAlsMixZurueck() {
        Baukasten.Mix mix = new Baukasten.Mix("b_abcd1234", "Abendrot", 1);
        mix.teile.put(Baukasten.HINTERGRUND, "nacht");
        mix.teile.put(Baukasten.VIDEO, Baukasten.STANDARD);
        mix.teile.put(Baukasten.ICONS, "kacheln");
        mix.teile.put(Baukasten.TASTATUR, "nacht");
        // Version 0 for kacheln and the STANDARD video part are left out of the link, as the
        // expected pakete and versionen below show.
        String link = Baukasten.link(mix, Map.of("nacht", 3, "kacheln", 0));
        assertTrue(link.startsWith(Baukasten.LINK));
        // Starts two characters before the end of LINK, so the bare code keeps its leading "1.".
        String nutzlast = link.substring(Baukasten.LINK.length() - 2);

        for (String text : new String[]{link, Baukasten.LINK_APP + nutzlast.substring(2), nutzlast,
                "Schau dir das an: " + link + " \n"}) {
            Baukasten.Geteilt g = Baukasten.lesenCode(text);
            assertEquals(text, "Abendrot", g.name);
            assertEquals(Map.of(Baukasten.HINTERGRUND, "nacht", Baukasten.ICONS, "kacheln",
                    Baukasten.TASTATUR, "nacht"), g.pakete);
            assertEquals(Map.of("nacht", 3), g.versionen);
            // benoetigt lists each named package once, in first-seen order, even though nacht
            // fills two parts.
            assertEquals(List.of("nacht", "kacheln"), g.benoetigt());
        }

        Baukasten.Mix neu = Baukasten.ausGeteilt(Baukasten.lesenCode(link), "b_neu00001", List.of(mix));
        // The shared name is already taken by an existing mix, so " 2" is appended.
        assertEquals("Abendrot 2", neu.name);
        // a taken name of 32 characters is cut by characters, so an emoji before the cut stays whole
        String lang = "a".repeat(29) + "\uD83C\uDF19bc";
        assertEquals("a".repeat(29) + "\uD83C\uDF19 2",
                Baukasten.freierName(lang, List.of(new Baukasten.Mix("b_lang0001", lang, 1))));
        assertEquals("nacht", neu.paket(Baukasten.HINTERGRUND));
        assertEquals(Baukasten.STANDARD, neu.paket(Baukasten.VIDEO));
        // A part the code does not name falls back to STANDARD.
        assertEquals(Baukasten.STANDARD, neu.paket(Baukasten.WIDGETS));
    }

    @Test
    public void kaputteOderUebergrosseCodesWerdenAbgelehnt() {
        // Each entry breaks one rule. The last one is a valid link padded with 4000 spaces, so the
        // length of the whole input is limited too, not only the payload.
        String[] falsch = {
                null,
                "https://designs.example/d#2.eyJuIjoiQSJ9eyJ9",       // falsche Fassung
                "x1." + code("{\"n\":\"A\"}").substring(2),           // kein Trenner vor 1.
                code("kein json"),
                code("{\"t\":{\"h\":\"nacht\"}}"),                    // ohne Namen
                code("{\"n\":\"A\",\"t\":{\"h\":\"../nacht\"}}"),     // fremde Paketid
                code("{\"n\":\"A\",\"t\":{\"h\":\"nacht@0\"}}"),
                code("{\"n\":\"A\",\"t\":{\"h\":\"nacht@1000000\"}}"),
                code("{\"n\":\"A\",\"t\":{\"h\":\"nacht@x\"}}"),
                code("{\"n\":\"" + "a".repeat(620) + "\"}"),          // über 600 Bytes
                Baukasten.LINK + code("{\"n\":\"A\"}").substring(2) + " ".repeat(4000),
        };
        for (String text : falsch) assertNull(text, Baukasten.lesenCode(text));
    }
}
