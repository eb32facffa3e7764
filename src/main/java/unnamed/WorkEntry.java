package unnamed;

/**
 * Pairs a name with a worker. Both fields are fixed at construction.
 */
public class WorkEntry {
    public final String name;
    public final androidx.work.b worker;

    public WorkEntry(String name, androidx.work.b worker) {
        this.name = name;
        this.worker = worker;
    }
}
