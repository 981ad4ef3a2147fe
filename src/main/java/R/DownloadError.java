package R;

/**
 * 在线下载各失败路径的错误分类。
 */
public enum DownloadError {
    CANCELLED,
    DOWNLOAD,
    TOO_LARGE,
    EMPTY_FILE,
    HASH_MISMATCH,
    SIGNATURE_MISMATCH,
    FILE_IO
}
