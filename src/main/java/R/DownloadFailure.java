package R;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadFailure extends DownloadResult {
    public final String reason;

    public DownloadFailure(String reason) {
        super();
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadFailure)) {
            return false;
        }
        DownloadFailure failure = (DownloadFailure) other;
        if (!Intrinsics.areEqual(this.reason, failure.reason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode dereferences reason, so a null reason throws NullPointerException here,
        // although equals accepts it.
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        // Prints the short form, for example Failure(reason=IOException).
        StringBuilder sb = new StringBuilder("Failure(reason=");
        sb.append(this.reason);
        sb.append(")");
        return sb.toString();
    }
}
