/*
 * Deprecated interface for objects that can be started and stopped.
 */
package unnamed;

@Deprecated
public interface Startable {
  void start();

  void stop();
}
