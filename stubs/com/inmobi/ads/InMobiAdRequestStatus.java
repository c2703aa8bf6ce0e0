// Stand-in for the InMobi SDK's ad request status: why a load failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    /**
     * Two codes only; InMobi's enum has many more.
     */
    public enum StatusCode {
        /** No creative for the placement. */
        NO_FILL,
        /** The creative could not be served (its text is "error"). */
        INTERNAL_ERROR
    }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}
