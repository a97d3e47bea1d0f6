// Stand-in for net.minecraft.core.Registry: only a type parameter for registry keys here; no entries are held.
package net.minecraft.core;

public interface Registry<T> {
}
