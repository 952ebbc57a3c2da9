package com.sankuai.hardware.mtsystemservice.stubs;

import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sun.security.pkcs.PKCS7;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the host's OTA package verifier: a Robolectric shadow of android.os.RecoverySystem
 * with verifyPackage only. The platform's verifier calls the PKCS7 API of Android's libcore, which
 * the JDK neither exports nor has, so it can't run under Robolectric. This one does the same check
 * of a whole-file signature with the JDK's own sun.security.pkcs.PKCS7: the footer, the signer's
 * certificate against the certificates zip, and the digest of the signed part.
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
            File deviceCertsZipFile) throws IOException, GeneralSecurityException {
        byte[] data;
        try (InputStream in = new FileInputStream(packageFile)) {
            data = in.readAllBytes();
        }
        int length = data.length;
        // Unlike the platform verifier, this never looks for the zip's end-of-central-directory
        // record before the comment.
        if (length < 6 || (data[length - 4] & 0xff) != 0xff || (data[length - 3] & 0xff) != 0xff) {
            throw new SignatureException("no signature in file (no footer)");
        }
        int commentSize = littleEndian16(data, length - 2);
        int signatureStart = littleEndian16(data, length - 6);
        if (signatureStart < 6 || signatureStart > length || commentSize + 2 > length) {
            throw new SignatureException("no signature in file (bad footer)");
        }
        PKCS7 block = new PKCS7(Arrays.copyOfRange(data, length - signatureStart, length - 6));
        X509Certificate[] certificates = block.getCertificates();
        if (certificates == null || certificates.length == 0) {
            throw new SignatureException("signature contains no certificates");
        }
        if (!isTrusted(certificates[0], deviceCertsZipFile)) {
            throw new SignatureException("signature doesn't match any trusted key");
        }
        byte[] signedPart = Arrays.copyOf(data, length - commentSize - 2);
        if (block.verify(block.getSignerInfos()[0], signedPart) == null) {
            throw new SignatureException("signature digest verification failed");
        }
        // Reports only 100, at the end; the platform verifier reports progress while hashing.
        if (listener != null) {
            listener.onProgress(100);
        }
    }

    private static boolean isTrusted(X509Certificate signer, File certsZip)
            throws IOException, GeneralSecurityException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // A null zip gets no system default here.
        try (ZipFile zip = new ZipFile(certsZip)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                try (InputStream in = zip.getInputStream(entries.nextElement())) {
                    Certificate trusted = factory.generateCertificate(in);
                    if (trusted.getPublicKey().equals(signer.getPublicKey())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static int littleEndian16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }
}
