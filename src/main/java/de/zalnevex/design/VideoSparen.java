package de.zalnevex.design;

/** Wann statt Bewegung ein Standbild gezeigt wird. */
final class VideoSparen {

    /** Ab diesem Ladestand wird gespart, wie die Akku-fast-leer-Meldung des Systems. */
    static final int SCHWELLE = 20;

    private VideoSparen() {}

    /**
     * @param akkuProzent -1, wenn unbekannt
     */
    static boolean standbild(boolean einstellung, boolean energiesparmodus, int akkuProzent,
                             boolean laedt) {
        if (!einstellung || laedt) return false;
        return energiesparmodus || (akkuProzent >= 0 && akkuProzent <= SCHWELLE);
    }
}
