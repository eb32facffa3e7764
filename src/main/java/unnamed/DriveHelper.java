package unnamed;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs Drive calls off the UI thread and hands back their results as Tasks.
 */
public class DriveHelper {
    /**
     * Daemon threads, so a pending call never keeps the process alive.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "DriveHelper");
        thread.setDaemon(true);
        return thread;
    });

    private final Drive drive;

    public DriveHelper(Drive drive) {
        this.drive = drive;
    }

    /**
     * Lists the backups ("GunSafe.gsdb", not trashed) newest first, with the id, name and
     * created time that the backup chooser and the pruning of old backups read.
     */
    public Task<FileList> listFiles() {
        return Tasks.call(EXECUTOR, () -> drive.files().list()
                .setSpaces("drive")
                .setQ("name = 'GunSafe.gsdb' and trashed = false")
                .setOrderBy("createdTime desc")
                .setFields("files(id, name, createdTime)")
                .execute());
    }
}
