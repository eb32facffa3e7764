package unnamed;

import java.util.Comparator;

/**
 * Orders strings alphabetically without regard to case, so "9mm" and "9MM" compare equal.
 */
public class CaseInsensitiveComparator implements Comparator<String> {

    public static final CaseInsensitiveComparator INSTANCE = new CaseInsensitiveComparator();

    @Override
    public int compare(String left, String right) {
        return left.compareToIgnoreCase(right);
    }
}
