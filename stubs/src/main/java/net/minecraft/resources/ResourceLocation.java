// Stand-in for net.minecraft.resources.ResourceLocation: a namespaced id (namespace:path, default namespace
// minecraft), validated with the game's character rules.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

/**
 * The game's class also implements Comparable and has parsing helpers such as tryParse; this one
 * offers only the constructors, the two getters and the value methods.
 */
public class ResourceLocation {

    private final String namespace;
    private final String path;

    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        String ns = colon >= 1 ? location.substring(0, colon) : "minecraft";
        String p = colon >= 0 ? location.substring(colon + 1) : location;
        this.namespace = ns;
        this.path = p;
        validate();
    }

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
        validate();
    }

    private void validate() {
        if (!namespace.chars().allMatch(c -> c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + this);
        }
        if (!path.chars().allMatch(c -> c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + this);
        }
    }

    public String m_135827_() {
        return namespace;
    }

    public String m_135815_() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }
}
