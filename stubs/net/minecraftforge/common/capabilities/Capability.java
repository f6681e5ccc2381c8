// Stand-in for Forge's Capability: the key under which data is attached to a player.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
}
