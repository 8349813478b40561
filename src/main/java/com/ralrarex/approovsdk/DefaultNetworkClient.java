/*
 * Sends one SDK request over HttpURLConnection and returns its status and body, or null when no
 * response could be had. The URL's host may have pins and the connection may be HTTPS. When both
 * hold, the TLS handshake is made first and the server chain's public keys are hashed and matched
 * against the pins. A mismatch ends the request with mitmDetected set before any body leaves.
 * Failures are reported through the EventReporter with an ErrorCode for each kind.
 */
package com.ralrarex.approovsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The network client used when the app hands in none: an HttpURLConnection per request, with the
 * Approov public key pins checked on the connection before any body is sent.
 */
class DefaultNetworkClient extends NetworkClient {
    private EventReporter logger;

    DefaultNetworkClient(EventReporter logger) {
        this.logger = logger;
    }

    /**
     * Sends one request: a POST of the body where there is one, else a GET.
     *
     * @param reqParams are the pins (base64 SHA-256 of the SubjectPublicKeyInfo) by domain
     * @return the response, or null where none came
     */
    @Override
    Response send(URL url, int timeoutMs, Map<String, List<String>> reqParams, byte[] body,
                  Map<String, String> customHeaders) {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // A body, even an empty array, makes this a POST with output enabled; null makes it a
            // GET.
            connection.setRequestMethod(body != null ? "POST" : "GET");
            connection.setDoOutput(body != null);
            // customHeaders must be non-null, since its entries are read without a check; headers
            // must be set before the connection is made.
            for (Map.Entry<String, String> header : customHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Pins are looked up by exact host name, so a null reqParams or a host with no entry
            // gets no pin check.
            List<String> pins = reqParams == null ? null : reqParams.get(url.getHost());
            // Plain HTTP connections skip the check even when their host has pins.
            if (pins != null && connection instanceof HttpsURLConnection) {
                // The handshake alone, so the server's key is checked before anything is sent
                connection.connect();
                if (!isPinned(((HttpsURLConnection) connection).getServerCertificates(), pins)) {
                    connection.disconnect();
                    // The returned response keeps its default status and no body; only
                    // mitmDetected tells the caller why.
                    response.mitmDetected = true;
                    return response;
                }
            }
            // Written only after the pin check passed, so no request body reaches a server whose
            // key didn't match.
            if (body != null) {
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            response.status = connection.getResponseCode();
        } catch (UnknownHostException e) {
            logger.report(ErrorCode.DLE_UNKNOWN_HOST, e.toString());
            return null;
        } catch (SSLPeerUnverifiedException e) {
            logger.report(ErrorCode.DLE_SSL_PEER_UNVERIFIED, e.toString());
            return null;
        } catch (IOException e) {
            logger.report(ErrorCode.DLE_EXEC_IO_EXCEPTION, e.toString());
            return null;
        }

        try {
            // For 400 and above the body is in the error stream, which can be null; the body then
            // stays unset.
            InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    text.write(buffer, 0, n);
                }
                in.close();
                response.body = text.toString("UTF-8");
            }
        } catch (IOException e) {
            // A failed body read keeps the status already read and still returns the response.
            logger.report(ErrorCode.DLE_BODY_IO_EXCEPTION, e.toString());
        } finally {
            connection.disconnect();
        }
        return response;
    }

    /**
     * Whether any certificate of the chain has a public key whose hash is among the pins.
     */
    private boolean isPinned(Certificate[] chain, List<String> pins) {
        try {
            // digest() resets the MessageDigest, so one instance serves every certificate of the
            // chain.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Certificate certificate : chain) {
                // Each key's encoded form is hashed, encoded with Base64Codec and compared as a
                // string, so the pins must be in that same encoding; a match on any certificate of
                // the chain, leaf or issuer, is enough.
                String pin = Base64Codec.encode(md.digest(certificate.getPublicKey().getEncoded()));
                if (pins.contains(pin)) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 nothing can match, so the chain counts as unpinned and the caller
            // sets mitmDetected.
            logger.report(ErrorCode.DLE_NO_SUCH_ALGO, e.toString());
        }
        return false;
    }

    @Override
    boolean isVerbose() {
        return false;
    }
}
