/*
 * Declares an empty public final class with no fields or methods.
 */
package de.zalnevex.design;

public final class Tagesaufgabe$$ExternalSyntheticBackport0 {}
