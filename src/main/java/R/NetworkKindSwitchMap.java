package R;

/** 枚举序号到 switch 分支的映射表。 */
public abstract class NetworkKindSwitchMap {
    /**
     * TOO_LARGE at ordinal 2 holds 3, HASH_MISMATCH at 4 holds 1 and SIGNATURE_MISMATCH at 5 holds
     * 2; CANCELLED, DOWNLOAD, EMPTY_FILE and FILE_IO stay 0.
     */
    public static final int[] switchMap;

    static {
        int[] downloadKindValues = new int[DownloadKind.values().length];
        try {
            downloadKindValues[DownloadKind.HTTPS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            downloadKindValues[DownloadKind.BLOB.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        int[] downloadErrorValues = new int[DownloadError.values().length];
        // Each store is guarded, so a constant absent at run time leaves its slot 0 instead of
        // failing class initialization.
        try {
            downloadErrorValues[DownloadError.HASH_MISMATCH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            downloadErrorValues[DownloadError.SIGNATURE_MISMATCH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            downloadErrorValues[DownloadError.TOO_LARGE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        switchMap = downloadErrorValues;
    }
}
