/*
 * Abstract type whose one public static field holds a shared instance.
 */
package unnamed;

public abstract class InstanceHolder {
    public static InstanceHolder instance;
}
