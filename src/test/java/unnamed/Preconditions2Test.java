/*
 * Checks that Preconditions2 passes a true condition or a non-null value silently and otherwise
 * throws IllegalStateException: checkState uses the message as given, and checkNotNull appends "
 * is null" to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class Preconditions2Test {

    @Test
    public void failedChecksThrowIllegalStateWithTheirMessage() {
        Preconditions2.checkState(true, "unused");
        Preconditions2.checkNotNull("value", "unused");

        IllegalStateException state = assertThrows(IllegalStateException.class,
                () -> Preconditions2.checkState(false, "not ready"));
        assertEquals("not ready", state.getMessage());

        IllegalStateException nul = assertThrows(IllegalStateException.class,
                () -> Preconditions2.checkNotNull(null, "database"));
        assertEquals("database is null", nul.getMessage());
    }
}
