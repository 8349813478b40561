package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.ErrorCode.*;

import java.util.Arrays;

/* Transforms the BackEnd get proof calls into calls to the measurement service.
*/
class ProofProvider {
  private EventReporter reporter;
  private PlatformAccess platform;
  private AttestationServices bridge;
  private ConfigStore configStore;
  /**
   * Last measurementConfig that passed bridge.verifySignature, shared by both proof methods.
   */
  private byte[] verifiedConfig;

  ProofProvider(
    EventReporter reporter,
    PlatformAccess platform,
    AttestationServices bridge,
    ConfigStore configStore
  ) {
    this.reporter = reporter;
    this.platform = platform;
    this.bridge = bridge;
    this.configStore = configStore;
    this.verifiedConfig = null;
  }

  /**
   * synchronized so the compare and update of verifiedConfig cannot interleave with the other
   * proof method.
   */
  synchronized byte[] getIntegrityProof(byte[] nonce, byte[] measurementConfig) {

    // Verification runs only when the config differs from the last accepted one, so an
    // unchanged one is not checked again; before any is accepted, every one is checked. A failed
    // check leaves verifiedConfig as it was.
    if (verifiedConfig == null || !Arrays.equals(measurementConfig, verifiedConfig)) {
      if (!bridge.verifySignature(measurementConfig)) {
        reporter.report(DLE_INTEGRITY_CONFIG_FAIL);
        return null;
      }
      verifiedConfig = measurementConfig;
      reporter.report(DLE_INTEGRITY_CONFIG_CHANGE);
    }

    String sdkVersion = platform.getSdkVersion();
    String pubKeyHash = configStore.getPublicKeyHash();
    String appLabel = platform.getAppLabel();
    String packageName = platform.getPackageName();
    String appVersion = platform.getAppVersion();
    String configSource = configStore.getConfigSource();
    String baseVersionJson = configStore.getBaseVersionJson();

    AttestationServices.DeviceRecord record = bridge.new DeviceRecord(
      sdkVersion,
      pubKeyHash,
      appLabel,
      packageName,
      appVersion,
      configSource,
      baseVersionJson);

    String deviceId = platform.getDeviceId();
    byte[] result = bridge.signData(deviceId, record, nonce);

    // A null from signData is reported and returned as is.
    if (result == null) reporter.report(DLE_INTEGRITY_PROOF_FAIL);

    return result;
  }

  synchronized byte[] getDeviceProof(byte[] nonce, byte[] measurementConfig) {

    if (verifiedConfig == null || !Arrays.equals(measurementConfig, verifiedConfig)) {
      if (!bridge.verifySignature(measurementConfig)) {
        reporter.report(DLE_DEVICE_CONFIG_FAIL);
        return null;
      }
      verifiedConfig = measurementConfig;
      reporter.report(DLE_DEVICE_CONFIG_CHANGE);
    }

    String deviceId = platform.getDeviceId();

    byte[] result = bridge.getDeviceProof(deviceId, nonce);

    if (result == null) reporter.report(DLE_DEVICE_PROOF_FAIL);

    return result;
  }

}
