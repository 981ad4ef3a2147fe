/*
 * Value object for the inputs of one download (kind, URL, user agent, content disposition and MIME
 * type), with field-by-field equality, hashing and a readable toString.
 */
package R;

import kotlin.jvm.internal.Intrinsics;

/**
 * 待处理下载的参数。
 */
public final class PendingDownload {
    public final DownloadKind kind;
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;

    public PendingDownload(DownloadKind kind, String url, String userAgent,
                           String contentDisposition, String mimeType) {
        this.kind = kind;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingDownload)) {
            return false;
        }
        PendingDownload pendingDownload = (PendingDownload) other;
        // Enum constants are compared by identity; the string fields go through
        // Intrinsics.areEqual, which treats two nulls as equal.
        if (this.kind != pendingDownload.kind) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, pendingDownload.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.userAgent, pendingDownload.userAgent)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.contentDisposition, pendingDownload.contentDisposition)) {
            return false;
        }
        return Intrinsics.areEqual(this.mimeType, pendingDownload.mimeType);
    }

    @Override
    public int hashCode() {
        // kind and url are hashed without a null check, so hashCode throws NullPointerException if
        // either is null; the other three fields add 0 when null.
        int hashCode = this.kind.hashCode() * 31;
        hashCode = (this.url.hashCode() + hashCode) * 31;
        hashCode = (hashCode + (this.userAgent == null ? 0 : this.userAgent.hashCode())) * 31;
        hashCode = (hashCode + (this.contentDisposition == null ? 0 : this.contentDisposition.hashCode())) * 31;
        // With userAgent, contentDisposition and mimeType all null, the result is
        // (kind.hashCode()*31 + url.hashCode()) * 29791, that is times 31 cubed, wrapping on int
        // overflow.
        return hashCode + (this.mimeType != null ? this.mimeType.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints every field, with nulls as the text null, for example PendingDownload(kind=HTTPS,
        // url=..., userAgent=null, ...).
        StringBuilder sb = new StringBuilder("PendingDownload(kind=");
        sb.append(this.kind);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", userAgent=");
        sb.append(this.userAgent);
        sb.append(", contentDisposition=");
        sb.append(this.contentDisposition);
        sb.append(", mimeType=");
        sb.append(this.mimeType);
        sb.append(")");
        return sb.toString();
    }
}
