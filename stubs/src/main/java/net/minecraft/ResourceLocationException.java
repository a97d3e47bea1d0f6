// Stand-in for net.minecraft.ResourceLocationException: thrown for a location with characters the game rejects.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {

    public ResourceLocationException(String message) {
        super(message);
    }
}
