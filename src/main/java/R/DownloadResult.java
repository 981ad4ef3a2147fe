package R;

/** 下载结果：DownloadSuccess 或 DownloadFailure。 */
public abstract class DownloadResult {
    protected DownloadResult() {}
}
