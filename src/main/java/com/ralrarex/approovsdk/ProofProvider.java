package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.ErrorCode.*;

import java.util.Arrays;

/* Transforms the BackEnd get proof calls into calls to the measurement service.
*/
class ProofProvider {
  private EventReporter reporter;
  private PlatformAccess config;
  private AttestationServices bridge;
  private ConfigStore deviceInfo;
  /**
   * Last digitalSignature that passed bridge.verifySignature, shared by both proof methods.
   */
  private byte[] dataHash;

  ProofProvider(
    EventReporter reporter,
    PlatformAccess config,
    AttestationServices bridge,
    ConfigStore deviceInfo
  ) {
    this.reporter = reporter;
    this.config = config;
    this.bridge = bridge;
    this.deviceInfo = deviceInfo;
    this.dataHash = null;
  }

  /**
   * synchronized so the compare and update of dataHash cannot interleave with the other proof
   * method.
   */
  synchronized byte[] getIntegrityProof(byte[] digest, byte[] digitalSignature) {

    // Verification runs only when the signature differs from the last accepted one, so an
    // unchanged one is not checked again; before any is accepted, every one is checked. A failed
    // check leaves dataHash as it was.
    if (dataHash == null || !Arrays.equals(digitalSignature, dataHash)) {
      if (!bridge.verifySignature(digitalSignature)) {
        reporter.report(DLE_INTEGRITY_CONFIG_FAIL);
        return null;
      }
      dataHash = digitalSignature;
      reporter.report(DLE_INTEGRITY_CONFIG_CHANGE);
    }

    String sdkVersion = config.getSdkVersion();
    String pubKeyHash = deviceInfo.getPublicKeyHash();
    String appLabel = config.getAppLabel();
    String packageName = config.getPackageName();
    String appVersion = config.getAppVersion();
    String configSource = deviceInfo.getConfigSource();
    String baseVersionJson = deviceInfo.getBaseVersionJson();

    AttestationServices.DeviceRecord extraInfo = bridge.new DeviceRecord(
      sdkVersion,
      pubKeyHash,
      appLabel,
      packageName,
      appVersion,
      configSource,
      baseVersionJson);

    String myDeviceKey = config.getDeviceId();
    byte[] result = bridge.signData(myDeviceKey, extraInfo, digest);

    // A null from signData is reported and returned as is.
    if (result == null) reporter.report(DLE_INTEGRITY_PROOF_FAIL);

    return result;
  }

  synchronized byte[] getDeviceProof(byte[] digest, byte[] digitalSignature) {

    if (dataHash == null || !Arrays.equals(digitalSignature, dataHash)) {
      if (!bridge.verifySignature(digitalSignature)) {
        reporter.report(DLE_DEVICE_CONFIG_FAIL);
        return null;
      }
      dataHash = digitalSignature;
      reporter.report(DLE_DEVICE_CONFIG_CHANGE);
    }

    String myDeviceKey = config.getDeviceId();

    byte[] result = bridge.getDeviceProof(myDeviceKey, digest);

    if (result == null) reporter.report(DLE_DEVICE_PROOF_FAIL);

    return result;
  }

}
