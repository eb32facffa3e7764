package unnamed;

import android.os.IBinder;

/**
 * Wraps a {@link RemoteService} obtained from a binder.
 */
public class ServiceClient {
    public final RemoteService service;

    public ServiceClient(RemoteService service) {
        this.service = service;
    }

    /**
     * Returns null for a null binder, or when no interface can be obtained from it. A wrapper is
     * never built around null.
     */
    public static ServiceClient wrapBinder(IBinder binder) {
        RemoteService service = (binder == null) ? null : RemoteService.Stub.asInterface(binder);
        return (service == null) ? null : new ServiceClient(service);
    }

}
