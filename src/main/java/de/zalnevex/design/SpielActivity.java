/*
 * Shows one of fourteen games full screen. onCreate reads an int extra to choose the game view,
 * then stacks a header row with back and main-menu buttons above it, and the view takes the rest
 * of the height. A window-insets listener pushes the header below the status bar and passes the
 * bottom inset to the game. The single Klang instance goes to the game view and is released after
 * it in onDestroy, while pause and resume are passed on to the view.
 */
package de.zalnevex.design;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vollbild-Spiel in einer eigenen {@link Activity}. Der Kopf bietet "Zurück"
 * (beendet die Activity) und "Hauptmenü".
 */
public class SpielActivity extends Activity {

    /**
     * Intent-Schlüssel für den Spielschalter (Konstanten {@link #LICHTBLOECKE} …
     * {@link #STERNENWEBER}).
     */
    static final String EXTRA_SPIEL = "spiel";
    /** Spielschalter: Lichtblöcke. */
    static final int LICHTBLOECKE = 0;
    /** Spielschalter: Lichtschlange. */
    static final int LICHTSCHLANGE = 1;
    /** Spielschalter: Punktjäger. */
    static final int PUNKTJAEGER = 2;
    /** Spielschalter: Sudoku. */
    static final int SUDOKU = 3;
    /** Spielschalter: Lichtwürfel. */
    static final int LICHTWUERFEL = 4;
    /** Spielschalter: Lichtpaare. */
    static final int LICHTPAARE = 5;
    /** Spielschalter: Vier in Reihe. */
    static final int VIER_IN_REIHE = 6;
    /** Spielschalter: Schach. */
    static final int SCHACH = 7;
    /** Spielschalter: Patience. */
    static final int PATIENCE = 8;
    /** Spielschalter: Lichtwort. */
    static final int LICHTWORT = 9;
    /** Spielschalter: Lichtball. */
    static final int LICHTBALL = 10;
    /** Spielschalter: Nachtfalter. */
    static final int NACHTFALTER = 11;
    /** Spielschalter: Leuchtturm. */
    static final int LEUCHTTURM = 12;
    /** Spielschalter: Sternenweber. */
    static final int STERNENWEBER = 13;

    /**
     * Set only in onCreate, so the lifecycle methods below rely on onCreate having run first.
     */
    private SpielView ansicht;
    private Klang klang;

    /**
     * The suppression covers the pre-API-30 inset getters used in the listener below.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle gespeicherterStand) {
        super.onCreate(gespeicherterStand);
        // Ein Spiel hält den Bildschirm wach.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Ab API 30 zeichnet das Fenster hinter die Systemleisten; die Ränder
        // kommen dann aus den Insets weiter unten.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // Created before the switch because every game constructor receives this same Klang.
        klang = new Klang(this);
        // A missing extra or any value without a case, such as 99, falls to the default branch and
        // gives Lichtbloecke.
        int spielSchalter = getIntent().getIntExtra(EXTRA_SPIEL, LICHTBLOECKE);
        switch (spielSchalter) {
            case LICHTSCHLANGE -> ansicht = new Lichtschlange(this, klang);
            case PUNKTJAEGER -> ansicht = new Punktjaeger(this, klang);
            case SUDOKU -> ansicht = new Sudoku(this, klang);
            case LICHTWUERFEL -> ansicht = new Lichtwuerfel(this, klang);
            case LICHTPAARE -> ansicht = new Lichtpaare(this, klang);
            case VIER_IN_REIHE -> ansicht = new VierInReihe(this, klang);
            case SCHACH -> ansicht = new Schach(this, klang);
            case PATIENCE -> ansicht = new Patience(this, klang);
            case LICHTWORT -> ansicht = new Lichtwort(this, klang);
            case LICHTBALL -> ansicht = new Lichtball(this, klang);
            case NACHTFALTER -> ansicht = new Nachtfalter(this, klang);
            case LEUCHTTURM -> ansicht = new Leuchtturm(this, klang);
            case STERNENWEBER -> ansicht = new Sternenweber(this, klang);
            default -> ansicht = new Lichtbloecke(this, klang);
        }

        float dichte = getResources().getDisplayMetrics().density;
        LinearLayout wurzel = new LinearLayout(this);
        wurzel.setOrientation(LinearLayout.VERTICAL);

        // Schmaler Kopf mit den Buttons Zurück (links) und Hauptmenü (rechts).
        LinearLayout kopf = new LinearLayout(this);
        kopf.setOrientation(LinearLayout.HORIZONTAL);
        kopf.setGravity(Gravity.CENTER_VERTICAL);
        // Converts dp to pixels, so at density 2.0 the 16 dp side padding becomes 32 px.
        int seitenlinie = Math.round(16 * dichte);
        // This is only the starting padding; the insets listener later replaces it with the
        // status-bar height added to the top.
        kopf.setPadding(seitenlinie, Math.round(6 * dichte), seitenlinie, Math.round(6 * dichte));

        TextView zurueck = knopf(getString(R.string.spiel_zurueck),
                getString(R.string.zurueck), dichte);
        zurueck.setOnClickListener(v -> finish());
        TextView hauptmenue = knopf(getString(R.string.kopf_hauptmenue),
                getString(R.string.kopf_hauptmenue_desc), dichte);
        hauptmenue.setOnClickListener(v -> zumHauptmenue());

        kopf.addView(zurueck);
        // Abstand zwischen den Knöpfen.
        LinearLayout.LayoutParams rechts =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        Math.round(40 * dichte));
        // Only the main-menu button gets layout params with a margin, which spaces it 10 dp from
        // the back button. The back button is added with default params.
        rechts.setMarginStart(Math.round(10 * dichte));
        kopf.addView(hauptmenue, rechts);
        wurzel.addView(kopf, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the game view take all the vertical space the header leaves.
        wurzel.addView(ansicht, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Systemleisten über ihre Insets berücksichtigen: oben rückt der Kopf
        // unter die Statusleiste, unten macht das Spielfeld Platz für die
        // Navigations-/Gestenleiste.
        wurzel.setOnApplyWindowInsetsListener((v, insets) -> {
            int oben;
            int unten;
            if (Build.VERSION.SDK_INT >= 30) {
                // Adding displayCutout means a notch also pushes the header down, not just the
                // status bar.
                Insets leisten = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                oben = leisten.top;
                unten = leisten.bottom;
            } else {
                oben = insets.getSystemWindowInsetTop();
                unten = insets.getSystemWindowInsetBottom();
            }
            // Only the top padding grows. For example, a 48 px top inset at density 2.0 gives 48 +
            // 12 = 60 px, while the sides keep seitenlinie.
            kopf.setPadding(seitenlinie, oben + Math.round(6 * dichte),
                    seitenlinie, Math.round(6 * dichte));
            // The bottom inset goes to the game view as its bottom margin value, with zero for the
            // other argument.
            ansicht.setRaender(0, unten);
            // The insets are returned unchanged rather than consumed.
            return insets;
        });
        setContentView(wurzel);
    }

    /** Knopf der Spielleiste (sekundär: Zurück, Hauptmenü). */
    private TextView knopf(String beschriftung, String beschreibung, float dichte) {
        TextView knopf = new TextView(this);
        knopf.setText(beschriftung);
        knopf.setContentDescription(beschreibung);
        knopf.setTextColor(getColor(R.color.akzent));
        knopf.setTextSize(15);
        knopf.setTypeface(knopf.getTypeface(), Typeface.BOLD);
        knopf.setGravity(Gravity.CENTER);
        knopf.setBackgroundResource(R.drawable.btn_secondary);
        // The 40 dp minimum matches the fixed 40 dp height given to the main-menu button's layout
        // params.
        knopf.setMinHeight(Math.round(40 * dichte));
        knopf.setPadding(Math.round(14 * dichte), 0, Math.round(18 * dichte), 0);
        knopf.setClickable(true);
        knopf.setFocusable(true);
        return knopf;
    }

    /** Springt zum Hauptmenü zurück (Activity-Stack leeren). */
    private void zumHauptmenue() {
        // CLEAR_TOP together with SINGLE_TOP removes activities above an existing MainActivity and
        // hands this intent to that instance instead of creating a new one. The "seite" extra
        // tells it which page is wanted.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("seite", "hauptmenue")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Ends this activity explicitly as well, so it closes even when no MainActivity lies below
        // it.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume also runs right after onCreate, so the view receives fortsetzenSichtbar on the
        // first start as well.
        ansicht.pausieren();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ansicht.fortsetzenSichtbar();
    }

    @Override
    protected void onDestroy() {
        // The game view is released first, then the Klang instance it was given, and only then the
        // superclass.
        ansicht.freigeben();
        klang.freigeben();
        super.onDestroy();
    }
}
