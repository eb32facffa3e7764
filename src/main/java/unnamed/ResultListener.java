package unnamed;

/**
 * Listeners registered through setListener receive results via onResult.
 */
public interface ResultListener {
    Result2<?> fetch(Request request);
    Result2<?> update(Request request, Result2<?> result);
    void setSize(int newSize);
    void reset();
    interface Listener {
        void onResult(Result2<?> result);
    }
    void setListener(Listener listener);
}
