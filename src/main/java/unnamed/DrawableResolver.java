/*
 * Loads drawables for a context, preferring AppCompat resolution, which can inflate vector
 * drawables, and falling back to plain ResourcesCompat loading. loadDrawable and
 * loadDrawableWithContext both route through loadDrawableCompat, passing a theme or null. A shared
 * volatile flag switches AppCompat off for every later call once its classes prove missing.
 */
package unnamed;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class DrawableResolver {
    /**
     * Cleared after the first NoClassDefFoundError; from then on, every load skips AppCompat and
     * reads resources directly.
     */
    public static volatile boolean compatLoadingEnabled = true;

    public static Drawable loadDrawable(Context context, int resId, Resources.Theme theme) {
        return loadDrawableCompat(context, context, resId, theme);
    }

    public static Drawable loadDrawableWithContext(Context primary, Context packageContext, int resId) {
        return loadDrawableCompat(primary, packageContext, resId, null);
    }

    /**
     * Errors decide the route: a missing class disables AppCompat and falls through to plain
     * resources, and a resource not found by AppCompat is also retried through plain resources.
     */
    public static Drawable loadDrawableCompat(Context primary, Context packageContext, int resId, Resources.Theme theme) {
        try {
            if (compatLoadingEnabled) {
                return loadVectorDrawable(packageContext, resId, theme);
            }
        } catch (NoClassDefFoundError ignored) {
            // Compat loading is unavailable; use the resources directly from now on
            compatLoadingEnabled = false;
        } catch (IllegalStateException e) {
            // Only a drawable from another package is loaded again without the theme
            String primaryPackage = primary.getPackageName();
            String packageContextPackage = packageContext.getPackageName();
            // When primary and packageContext are the same context, as in loadDrawable, the
            // package names always match and the exception is rethrown.
            if (primaryPackage.equals(packageContextPackage)) {
                throw e;
            }
            return ContextCompat.getDrawable(packageContext, resId);
        } catch (Resources.NotFoundException ignored) {
        }
        // A null theme is replaced with the package context's own theme before the plain-resources
        // load.
        Resources.Theme nonNullTheme = theme == null ? packageContext.getTheme() : theme;
        return loadDrawableFromResources(packageContext, resId, nonNullTheme);
    }

    public static Drawable loadDrawableFromResources(Context context, int resId, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
    }

    public static Drawable loadVectorDrawable(Context context, int resId, Resources.Theme theme) {
        Context resolvedContext = theme != null ? new ContextThemeWrapper(context, theme) : context;
        // Load the drawable with the resolved theme
        return AppCompatResources.getDrawable(resolvedContext, resId);
    }
}
