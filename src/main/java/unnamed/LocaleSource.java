/*
 * Contract for looking up a Locale by index and exposing a value as Object.
 */
package unnamed;

import java.util.Locale;

public interface LocaleSource {
    Locale get(int index);
    Object getValue();
}
