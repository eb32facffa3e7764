/*
 * Glide transition that fades a newly loaded drawable in over whatever the target view currently
 * shows by wrapping both drawables in a TransitionDrawable. The duration and the cross-fade flag
 * are fixed when the object is built.
 */
package unnamed;

import com.bumptech.glide.request.transition.Transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class CrossFadeTransition implements Transition<Drawable> {

    public final int durationMs;
    public final boolean crossFade;

    public CrossFadeTransition(int durationMs, boolean crossFade) {
        this.durationMs = durationMs;
        this.crossFade = crossFade;
    }

    @Override
    public boolean transition(Drawable currentDrawable, Transition.ViewAdapter callback) {
        Drawable previous = callback.getCurrentDrawable();
        if (previous == null) {
            // With nothing displayed yet, a transparent layer stands in so the two-layer
            // TransitionDrawable always has a first drawable to fade from.
            previous = new ColorDrawable(Color.TRANSPARENT);
        }

        TransitionDrawable transitionDrawable =
                new TransitionDrawable(new Drawable[]{ previous, currentDrawable });
        // When this is false, the old layer stays fully drawn while the new one fades in on top of
        // it.
        transitionDrawable.setCrossFadeEnabled(crossFade);
        transitionDrawable.startTransition(durationMs);
        callback.setDrawable(transitionDrawable);
        // Returning true tells Glide that this transition has already set the drawable on the
        // view.
        return true;
    }
}
