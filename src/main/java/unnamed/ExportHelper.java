package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * BackupUtils under the name some callers use; its statics are BackupUtils' own.
 */
public class ExportHelper extends BackupUtils {

    /**
     * A content Uri through which other apps can read the file (see BackupUtils.getTempImageUri).
     */
    public static Uri getShareUri(final Context context, final File file) {
        return getTempImageUri(context, file);
    }
}
