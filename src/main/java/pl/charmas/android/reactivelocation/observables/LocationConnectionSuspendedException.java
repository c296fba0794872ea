package pl.charmas.android.reactivelocation.observables;

/**
 * Exception throwed when location provider is suspended
 */
public class LocationConnectionSuspendedException extends RuntimeException {

    /**
     * The suspension cause code; Throwable.getCause() does not return it.
     */
    private final int cause;

    public LocationConnectionSuspendedException(int cause) {
        this.cause = cause;
    }
}
