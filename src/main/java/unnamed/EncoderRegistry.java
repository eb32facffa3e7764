/*
 * Maps data classes to Glide encoders. register appends entries in order. get returns the encoder
 * of the first entry whose type is the requested class or one of its supertypes, and null when
 * none matches. Both methods are synchronized on the registry.
 */
package unnamed;

import com.bumptech.glide.load.Encoder;

import java.util.ArrayList;
import java.util.List;

public class EncoderRegistry {
    public final List<Entry<?>> entries = new ArrayList<Entry<?>>();

    public synchronized <Z> void register(Class<Z> dataClass, Encoder<Z> encoder) {
        entries.add(new Entry<>(dataClass, encoder));
    }

    @SuppressWarnings("unchecked")
    public synchronized <Z> Encoder<Z> get(Class<Z> dataClass) {
        for (Entry<?> entry : entries) {
            // The first match wins, so a supertype registered earlier shadows a more specific
            // encoder registered later.
            if (entry.matches(dataClass)) {
                return (Encoder<Z>) entry.encoder;
            }
        }
        return null;
    }

    public static final class Entry<T> {
        public final Class<T> type;
        public final Encoder<T> encoder;

        public Entry(Class<T> type, Encoder<T> encoder) {
            this.type = type;
            this.encoder = encoder;
        }

        public boolean matches(Class<?> dataClass) {
            return type.isAssignableFrom(dataClass);
        }
    }


}
