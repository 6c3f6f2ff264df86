package com.elrador.configuration;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The app's own trust store: certificates the app trusts besides the system ones (the home
 * server CA), kept in a key store file in the app's private files. It holds only public
 * certificates, so its password guards integrity only.
 */
public class ZumoKeystore {
    private static final String TAG = ZumoKeystore.class.getSimpleName();

    private static final String KEYSTORE_FILE = "trusted.keystore";
    private static final char[] KEYSTORE_PASSWORD = "trusted-certificates".toCharArray();

    /**
     * Adds a certificate to the trust store under the alias, unless the alias is already there.
     *
     * @param base64DerCert the X.509 certificate, DER encoded, in Base64
     */
    public static synchronized void addTrustedCertificate(Context context, String alias, String base64DerCert)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = loadKeyStore(context);
        if (keyStore.containsAlias(alias)) {
            return;
        }
        byte[] der = Base64.decode(base64DerCert, Base64.DEFAULT);
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        keyStore.setCertificateEntry(alias, certificate);

        OutputStream out = new FileOutputStream(getKeyStoreFile(context));
        try {
            keyStore.store(out, KEYSTORE_PASSWORD);
        } finally {
            out.close();
        }
        Log.i(TAG, "Added trusted certificate: " + alias);
    }

    /**
     * @return the trust store; empty when nothing was added yet
     */
    public static synchronized KeyStore loadKeyStore(Context context)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        File file = getKeyStoreFile(context);
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                keyStore.load(in, KEYSTORE_PASSWORD);
            } finally {
                in.close();
            }
        } else {
            keyStore.load(null, KEYSTORE_PASSWORD);
        }
        return keyStore;
    }

    private static File getKeyStoreFile(Context context) {
        return new File(context.getFilesDir(), KEYSTORE_FILE);
    }
}
