package R;

/** 下载输入的种类。 */
public enum DownloadKind {
    HTTPS,
    BLOB
}
