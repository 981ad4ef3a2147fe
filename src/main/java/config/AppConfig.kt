/*
 * Process-wide settings that MainActivity reads from resources on its first start (start page,
 * version manifest URL, allowed hosts), and the checks of the in-app update: the version manifest
 * parser, the file hash and the signing-certificate digest.
 */
package config

import R.RemoteVersion
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object AppConfig {
    @Volatile var initialized = false
    @Volatile var startUrl = ""
    @Volatile var versionManifestUrl = ""
    @Volatile var allowedHosts: Set<String> = emptySet()

    /**
     * Reads {"latestVersionCode", "versionName", "downloadUrl", "sha256", "changelog",
     * "minSupportedVersionCode"}; the first three are required, the others default to "" and 0.
     * Returns null for JSON that is not such an object.
     */
    fun parseUpdateManifest(json: String): RemoteVersion? =
        try {
            val manifest = JSONObject(json)
            val versionCode = manifest.getInt("latestVersionCode")
            val versionName = manifest.getString("versionName").trim()
            val downloadUrl = manifest.getString("downloadUrl").trim()
            if (versionCode <= 0 || versionName.isEmpty() || downloadUrl.isEmpty()) {
                null
            } else {
                RemoteVersion(
                    versionCode,
                    versionName,
                    downloadUrl,
                    manifest.optString("sha256").trim(),
                    manifest.optString("changelog").trim(),
                    manifest.optInt("minSupportedVersionCode", 0)
                )
            }
        } catch (_: Exception) {
            null
        }

    /** Lowercase hex SHA-256 of the file's bytes. */
    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n <= 0) break
                digest.update(buffer, 0, n)
            }
        }
        return hex(digest.digest())
    }

    /**
     * SHA-256 digests of the signing certificates, sorted and joined with ",", of the APK file,
     * or of the installed app when apkFile is null. Null when they cannot be read.
     */
    @Suppress("DEPRECATION")
    fun signerDigest(context: Context, apkFile: File?): String? {
        val pm = context.packageManager
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else PackageManager.GET_SIGNATURES
        val info: PackageInfo =
            try {
                if (apkFile == null) pm.getPackageInfo(context.packageName, flags)
                else pm.getPackageArchiveInfo(apkFile.absolutePath, flags)
            } catch (_: Exception) {
                null
            } ?: return null
        val signatures =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners
            else info.signatures
        if (signatures.isNullOrEmpty()) return null
        return signatures
            .map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }
            .sorted()
            .joinToString(",")
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
