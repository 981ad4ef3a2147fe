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
        DownloadKind downloadKind = this.kind;
        // kind and url are hashed without a null check, so hashCode throws NullPointerException if
        // either is null; the other three fields add 0 when null.
        int hashCode = downloadKind.hashCode() * 31;
        String str = this.url;
        int hashCode2 = (str.hashCode() + hashCode) * 31;
        String str2 = this.userAgent;
        int hashCode3 = (hashCode2 + (str2 == null ? 0 : str2.hashCode())) * 31;
        String str3 = this.contentDisposition;
        int hashCode4 = (hashCode3 + (str3 == null ? 0 : str3.hashCode())) * 31;
        String str4 = this.mimeType;
        // With userAgent, contentDisposition and mimeType all null, the result is
        // (kind.hashCode()*31 + url.hashCode()) * 29791, that is times 31 cubed, wrapping on int
        // overflow.
        return hashCode4 + (str4 != null ? str4.hashCode() : 0);
    }

    @Override
    public String toString() {
        DownloadKind downloadKind = this.kind;
        String str = this.url;
        String str2 = this.userAgent;
        String str3 = this.contentDisposition;
        String str4 = this.mimeType;
        // Prints every field, with nulls as the text null, for example PendingDownload(kind=HTTPS,
        // url=..., userAgent=null, ...).
        StringBuilder sb = new StringBuilder("PendingDownload(kind=");
        sb.append(downloadKind);
        sb.append(", url=");
        sb.append(str);
        sb.append(", userAgent=");
        sb.append(str2);
        sb.append(", contentDisposition=");
        sb.append(str3);
        sb.append(", mimeType=");
        sb.append(str4);
        sb.append(")");
        return sb.toString();
    }
}
