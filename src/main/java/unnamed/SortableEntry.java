/*
 * Holds one buyer, gun and seller record with a mutable tag list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders entries by the display name of the gun. Equality instead uses the buyer, gun and
 * seller. Tags play no part in either.
 */
public class SortableEntry implements Comparable {

    public Party buyer;
    public Firearm gun;
    public Party seller;
    public List<String> tags = new ArrayList<>();

    @Override
    public int compareTo(Object another) {
        if (another instanceof SortableEntry) {
            final SortableEntry other = (SortableEntry) another;
            return GunRepository.getDisplayName(this.gun).compareTo(GunRepository.getDisplayName(other.gun));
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
        // The exact class check means an instance of a subclass is never equal to a plain
        // SortableEntry.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SortableEntry other = (SortableEntry) obj;
        // A null field only matches a null field on the other entry. This holds for buyer, gun and
        // seller alike.
        if (buyer == null) {
            if (other.buyer != null) {
                return false;
            }
        } else if (!buyer.equals(other.buyer)) {
            return false;
        }
        if (gun == null) {
            if (other.gun != null) {
                return false;
            }
        } else if (!gun.equals(other.gun)) {
            return false;
        }
        // seller is the last field, so its comparison is the result.
        if (seller == null) {
            return other.seller == null;
        } else {
            return seller.equals(other.seller);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buyer == null) ? 0 : buyer.hashCode());
        result = prime * result + ((gun == null) ? 0 : gun.hashCode());
        result = prime * result + ((seller == null) ? 0 : seller.hashCode());
        return result;
    }
}
