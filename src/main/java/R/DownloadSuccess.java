package R;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadSuccess extends DownloadResult {
    public final String fileName;

    public DownloadSuccess(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadSuccess)) {
            return false;
        }
        DownloadSuccess downloadSuccess = (DownloadSuccess) other;
        if (!Intrinsics.areEqual(this.fileName, downloadSuccess.fileName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null fileName makes hashCode throw NullPointerException, while equals treats two nulls
        // as equal.
        return this.fileName.hashCode();
    }

    @Override
    public String toString() {
        // Prints the short form, for example Success(fileName=app.apk) for a file named app.apk.
        StringBuilder sb = new StringBuilder("Success(fileName=");
        sb.append(this.fileName);
        sb.append(")");
        return sb.toString();
    }
}
