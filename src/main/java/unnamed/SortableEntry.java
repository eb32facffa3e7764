package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders entries by the display name of key. Equality instead uses both indexes and key. Tags play
 * no part in either.
 */
public class SortableEntry implements Comparable {

    public Party primaryIndex;
    public Firearm key;
    public Party secondaryIndex;
    public List<String> tags = new ArrayList<>();

    @Override
    public int compareTo(Object another) {
        // Any object that is not a SortableEntry compares as equal, returning 0.
        if (another instanceof SortableEntry) {
            final SortableEntry other = (SortableEntry) another;
            return GunRepository.getDisplayName(this.key).compareTo(GunRepository.getDisplayName(other.key));
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SortableEntry other = (SortableEntry) obj;
        if (primaryIndex == null) {
            if (other.primaryIndex != null) {
                return false;
            }
        } else if (!primaryIndex.equals(other.primaryIndex)) {
            return false;
        }
        if (key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!key.equals(other.key)) {
            return false;
        }
        // secondaryIndex is the last field, so its comparison is the result.
        if (secondaryIndex == null) {
            return other.secondaryIndex == null;
        } else {
            return secondaryIndex.equals(other.secondaryIndex);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three fields equals compares. Null fields count as 0.
        result = prime * result + ((primaryIndex == null) ? 0 : primaryIndex.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((secondaryIndex == null) ? 0 : secondaryIndex.hashCode());
        return result;
    }
}
