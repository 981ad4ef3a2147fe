/*
 * Companion holder of BlobBridge; the bridge's shared members are its static ones.
 */
package support;

public final class BridgeCompanion {}
