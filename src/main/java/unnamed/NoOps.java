/*
 * Holds an empty static method and a helper that runs it and returns an empty string.
 */
package unnamed;

public final class NoOps {

    public static void doNothing() {
        //intentional no-op
    }

    public static String runAndReturnEmpty() {
        ((Runnable) NoOps::doNothing).run();
        return "";
    }
}
