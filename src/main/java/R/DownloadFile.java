package R;

import java.io.File;

public final class DownloadFile {
    public final File file;
    public final DownloadError error;

    /** defaults 的第 1 位置位时 file 取 null，第 2 位置位时 error 取 null。 */
    public DownloadFile(File file, DownloadError error, int defaults) {
        this.file = (defaults & 1) != 0 ? null : file;
        this.error = (defaults & 2) != 0 ? null : error;
    }
}
