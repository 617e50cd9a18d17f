package kd.bos.context;

/**
 * Stands in for the platform's request-context copier used when work is handed to another thread.
 */
public class RequestContextCreator {

    private RequestContextCreator() {
    }

    /**
     * A copy of the calling thread's context, to hand to another thread.
     */
    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }

    /**
     * Binds a copy of rc to the calling thread.
     */
    public static void restoreForThreadPool(RequestContext rc) {
        RequestContext.set(rc == null ? new RequestContext() : rc.copy());
    }
}
