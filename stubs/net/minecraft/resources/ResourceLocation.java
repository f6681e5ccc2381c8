// Stand-in for Minecraft's ResourceLocation: a namespace:path id, parsed by the game's rules.
package net.minecraft.resources;

import java.util.regex.Pattern;

/**
 * An empty namespace or path gives null here, whereas Minecraft accepts an empty path and reads a
 * leading colon, as in ":stone", as the minecraft namespace.
 */
public final class ResourceLocation {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        ResourceLocation location = m_135820_(namespace + ":" + path);
        if (location == null) {
            throw new IllegalArgumentException("Invalid resource location " + namespace + ":" + path);
        }
        return location;
    }

    /**
     * Returns null for an id that breaks the rules; an id without a colon is in "minecraft".
     */
    public static ResourceLocation m_135820_(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            return null;
        }
        return new ResourceLocation(namespace, path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
