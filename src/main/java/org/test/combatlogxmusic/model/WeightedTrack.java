/*
 * A sound id with its relative selection weight within a MusicPool.
 */
package org.test.combatlogxmusic.model;

public record WeightedTrack(String soundId, double weight) {
}
