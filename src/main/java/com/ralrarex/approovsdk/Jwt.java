package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.ErrorCode.*;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the three Base64url parts of a compact JWS plus the decoded payload and signature. Nothing
 * in the payload is checked here, so it should not be relied on until verifySignature has returned
 * true.
 */
class Jwt {
  private EventReporter reporter;
  private String header;
  private String payload;
  private String signature;
  private byte[] payloadBytes;
  private byte[] signatureBytes;

  /* Parse a JWS JWT token into its pieces
  */
  Jwt(EventReporter reporter, String jsonWebToken) {
    this.reporter = reporter;

    // slice into the three components and set up the payload
    String[] jwtParts = jsonWebToken.split("\\.");
    // split drops trailing empty strings, so a token ending in "." gives two parts and is rejected
    // here.
    if (jwtParts.length != 3) throw new IllegalArgumentException("JWT not in three parts");
    header = jwtParts[0];
    payload = jwtParts[1];
    signature = jwtParts[2];
    // Decoding at construction makes a malformed token fail with an exception rather than a later
    // report.
    payloadBytes = Base64Codec.decodeUrlSafe(payload);
    if (payloadBytes == null) throw new IllegalArgumentException("JWT payload format error");
    signatureBytes = Base64Codec.decodeUrlSafe(signature);
    if (signatureBytes == null) throw new IllegalArgumentException("JWT signature format error");
  }

  /* Return the number of bytes prefixing a positive integer. Some integers require a leading 0
     byte to ensure they appear to be a positive magnitude (eg, a leading 1 indicates a negative
     number).
  */
  private int zeroPrefixLength(byte[] sig, int offset, int maxLen) {
    // Counts zero bytes from offset, then gives one back if the next byte has its top bit set, so
    // one zero stays as a sign pad. No zeros and a high first byte give -1, meaning a 0x00 must be
    // added. Example: 00 00 85.. gives 1; 85.. gives -1.
    int zpLen = 0;
    int a = offset;
    while (a < maxLen && sig[a] == 0) {
      a += 1;
      zpLen += 1;
    }
    if ((0xff & sig[a]) > 0x7f) {
      zpLen -= 1;
    }
    return zpLen;
  }

  // Convert a raw 256-bit r/s signature (which will be 64 bytes long) to a DER signature.
  private byte[] toDerSignature(byte[] rawSig) {
    // Only a 64-byte raw signature, two 32-byte halves r then s, is accepted; any other length
    // makes verification fail.
    if (rawSig.length != 64) return null;

    int sqContentLen = 0;
    int rOffset = 0;
    int sOffset = rawSig.length / 2;

    int rLeadingZeroes = zeroPrefixLength(rawSig, rOffset, sOffset);
    int sLeadingZeroes = zeroPrefixLength(rawSig, sOffset, rawSig.length);

    // Example: r starting 85.. has -1 leading zeroes, so rLength is 33, a pad byte plus 32 bytes.
    int rLength = (rawSig.length / 2) - rLeadingZeroes;
    int sLength = (rawSig.length / 2) - sLeadingZeroes;

    // Each integer is at most 33 bytes, so with a 64-byte input the content is at most 70 bytes
    // and the short length form is used.
    sqContentLen = rLength + 1 + 1 + sLength + 1 + 1;  //   0x02 LL rr   0x02 LL ss

    if (sqContentLen > 0xff) return null;  // Can't even be covered with two length bytes

    byte[] derSig;
    int derSigOff = 1;
    if (sqContentLen > 0x7f) {
      // Long form length: 0x81 followed by one length byte.
      derSig = new byte[sqContentLen + 3];
      derSigOff += 1;
      derSig[1] = (byte)0x81;
    } else {
      derSig = new byte[sqContentLen + 2];
    }
    //
    // Sequence of:  (02 <len> <padZeroes><intMagnitude>)
    //
    derSig[0] = 0x30;  // DER signature sequence is 0x30
    derSig[derSigOff] = (byte)(sqContentLen & 0xff);

    derSigOff += 1;

    // Copy for the first part
    derSig[derSigOff] = 0x02;  // Integer follows
    derSigOff += 1;

    derSig[derSigOff] = (byte)rLength;
    derSigOff += 1;
    // A negative count means the pad byte is written and the whole half follows. Otherwise the
    // copy starts at the first kept byte, which may be a zero from the raw data serving as the
    // sign pad.
    if (rLeadingZeroes < 0) {
      derSig[derSigOff] = 0x00;
      derSigOff += 1;
      System.arraycopy(rawSig, rOffset, derSig, derSigOff, 32);
      derSigOff += 32;
    } else {
      int rLen = Math.min(32, rLength);
      // The start index equals rLeadingZeroes only because rOffset is 0; the s copy below adds
      // sOffset.
      System.arraycopy(rawSig, rLeadingZeroes, derSig, derSigOff, rLen);
      derSigOff += rLen;
    }

    // S
    derSig[derSigOff] = 0x02;
    derSigOff += 1;

    derSig[derSigOff] = (byte)sLength;
    derSigOff += 1;

    // We want to skip any leading zeroes
    if (sLeadingZeroes < 0) {
      derSig[derSigOff] = 0;
      derSigOff += 1;
      System.arraycopy(rawSig, sOffset, derSig, derSigOff, 32);
    } else {
      int sLen = Math.min(32, sLength);
      System.arraycopy(rawSig, sOffset + sLeadingZeroes, derSig, derSigOff, sLen);
    }

    return derSig;
  }

  /* Return a JSON object based on the JOSE payload.
  */
  JSONObject getPayload() {
    JSONObject jwsPayload = null;
    try {
      // Decoded with the platform default charset, and parsed again on every call.
      jwsPayload = new JSONObject(new String(payloadBytes));
    } catch(JSONException e) {
      reporter.report(DLE_CONFIG_PAYLOAD_NOT_JSON, e.toString());
      return null;
    }

    return jwsPayload;
  }

  /* Validate the signature of the JOSE token. This is NOT concerned with any sort of nonce or
     replay check (which must be done with the payload itself). This is simply a signature check.
     To do this, the Android crypto EC signature validation API is used, which expects the
     signature in DER format, so the JWS signature (R + S) is encoded to DER.
  */
  boolean verifySignature(byte[] publicKey) {
    ECPublicKey ecKey = null;
    try {
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
      KeyFactory keyFact = KeyFactory.getInstance("EC");
      ecKey = (ECPublicKey)keyFact.generatePublic(keySpec);
    } catch(InvalidKeySpecException e) {
      reporter.report(DLE_CONFIG_INVALID_KEY_SPEC, e.toString());
      return false;
    } catch(NoSuchAlgorithmException e) {
      reporter.report(DLE_CONFIG_NO_SUCH_ALGO, e.toString());
      return false;
    }

    // JWS requires that its signature be validated against the Base64 "parts", which should be
    // rejoined:
    byte[] signedText = String.format("%s.%s", header, payload).getBytes(Charset.forName("UTF-8"));

    // JWS uses raw signature needs to be converted to a DER signature:
    byte[] sigBytes = Base64Codec.decodeUrlSafe(signature);
    byte[] derSignature = toDerSignature(sigBytes);
    if (derSignature == null) {
      reporter.report(DLE_INVALID_JOSE_SIGNATURE);
      return false;
    }

    // Stays false on any exception; a plain signature mismatch also returns false but without a
    // report.
    boolean valid = false;
    try {
      Signature sigValidator = Signature.getInstance("SHA256withECDSA");
      sigValidator.initVerify(ecKey);
      sigValidator.update(signedText);
      valid = sigValidator.verify(derSignature);
    } catch(InvalidKeyException e) {
      reporter.report(DLE_CONFIG_INVALID_KEY, e.toString());
    } catch(NoSuchAlgorithmException e) {
      reporter.report(DLE_CONFIG_NO_SUCH_ALGO, e.toString());
    } catch(SignatureException e) {
      reporter.report(DLE_CONFIG_SIG_EXCEPTION, e.toString());
    }

    return valid;
  }

}
