/*
 * Pairs a chosen sound id with the source of the pool it came from.
 */
package org.test.combatlogxmusic.model;

public record MusicTrack(String soundId, String source) {
}
