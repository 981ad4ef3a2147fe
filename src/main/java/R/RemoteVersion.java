package R;

import kotlin.jvm.internal.Intrinsics;

/**
 * 远程版本元数据模型。
 */
public final class RemoteVersion {
    public final int latestVersionCode;
    public final String versionName;
    public final String downloadUrl;
    public final String sha256;
    public final String changelog;
    public final int minSupportedVersionCode;

    public RemoteVersion(int latestVersionCode, String versionName, String downloadUrl,
                         String sha256, String changelog, int minSupportedVersionCode) {
        this.latestVersionCode = latestVersionCode;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.changelog = changelog;
        this.minSupportedVersionCode = minSupportedVersionCode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RemoteVersion)) {
            return false;
        }
        RemoteVersion remoteVersion = (RemoteVersion) other;
        // Ints are compared with ==, and strings with Intrinsics.areEqual, which is null-safe here
        // even though hashCode is not.
        if (this.latestVersionCode != remoteVersion.latestVersionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, remoteVersion.versionName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.downloadUrl, remoteVersion.downloadUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sha256, remoteVersion.sha256)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.changelog, remoteVersion.changelog)) {
            return false;
        }
        return this.minSupportedVersionCode == remoteVersion.minSupportedVersionCode;
    }

    @Override
    public int hashCode() {
        // Every string field is dereferenced, so hashCode throws NullPointerException if any of
        // them is null; Integer.hashCode(x) is x itself.
        int hashCode = Integer.hashCode(this.latestVersionCode) * 31;
        hashCode = (this.versionName.hashCode() + hashCode) * 31;
        hashCode = (this.downloadUrl.hashCode() + hashCode) * 31;
        hashCode = (this.sha256.hashCode() + hashCode) * 31;
        hashCode = (this.changelog.hashCode() + hashCode) * 31;
        // Unrolled, the result is latestVersionCode*31^5 + versionName*31^4 + downloadUrl*31^3 +
        // sha256*31^2 + changelog*31 + minSupportedVersionCode, with each string standing for its
        // hashCode and the arithmetic wrapping as int. Two versions differing only in
        // minSupportedVersionCode, say 5 and 6, hash exactly 1 apart.
        return Integer.hashCode(this.minSupportedVersionCode) + hashCode;
    }

    @Override
    public String toString() {
        // The changelog is printed in full, however long, for example
        // RemoteVersion(latestVersionCode=12, versionName=1.2, ...).
        StringBuilder sb = new StringBuilder("RemoteVersion(latestVersionCode=");
        sb.append(this.latestVersionCode);
        sb.append(", versionName=");
        sb.append(this.versionName);
        sb.append(", downloadUrl=");
        sb.append(this.downloadUrl);
        sb.append(", sha256=");
        sb.append(this.sha256);
        sb.append(", changelog=");
        sb.append(this.changelog);
        sb.append(", minSupportedVersionCode=");
        sb.append(this.minSupportedVersionCode);
        sb.append(")");
        return sb.toString();
    }
}
