/*
 * An interface whose methods take Glide Keys and Resources to look up, update, resize and reset,
 * plus a Listener callback set through setListener.
 */
package unnamed;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

public interface ResultListener {
    Resource<?> fetch(Key request);
    Resource<?> update(Key request, Resource<?> result);
    void setSize(int newSize);
    void reset();
    interface Listener {
        void onResult(Resource<?> result);
    }
    void setListener(Listener listener);
}
