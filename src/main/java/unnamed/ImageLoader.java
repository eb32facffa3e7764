package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.taltedor.firearmenator.data.MediaManager;

/**
 * Puts a stored photo into an ImageView with Glide.
 */
public class ImageLoader {

    /**
     * Loads the thumbnail stored with the media row, which is what lists and the editors' photo
     * strip show. A null view does nothing. A null id clears the view, so a recycled row does not
     * keep the picture of the row it showed before.
     */
    public static void load(ImageView view, String mediaId, Context context) {
        if (view == null || context == null) {
            return;
        }
        if (mediaId == null) {
            Glide.with(context).clear(view);
            view.setImageDrawable(null);
            return;
        }
        // Bitmaps handed to Glide skip its disk cache, so the decrypted photo is not written out.
        Glide.with(context).load(MediaManager.getInstance().getThumbnail(mediaId)).into(view);
    }
}
