/*
 * Keeps an app-private keystore file of extra trusted X.509 certificates and validates certificate
 * chains against that file merged with the Android system CA store. install parses one certificate
 * and writes it to the file unless an identical certificate is already in the file or in the
 * system store. verify splits a string of concatenated certificates into a chain and hands it to
 * validateCert, which runs PKIX path validation with the merged store as trust anchors.
 * keystoreLoad and certificateExists read the file through EtcertKS, and each public method
 * returns false below API 18.
 */
package pt.alverix.etpos;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

public class Etcert {

    /**
     * Name of the keystore file in app-private storage. EtcertKS reads it and install writes it.
     */
    private static final String ETCERT_FILE        = "ETCERT";
    private static final String TAG                = "ETCERT";
    /**
     * Used both to store and to load the keystore file, so the two always match; EtcertKS cannot
     * load the file under any other password.
     */
    private static final char[] ETCERT_PWD         = "ETCERT9816".toCharArray();


    /**
     * Parses one certificate from the string. Returns true when it was stored or was already
     * known, and false below API 18 or on any parse or store error.
     */
    public static boolean install(String certificate)
    {
        if (Build.VERSION.SDK_INT < 18)
        {
            return false;
        }
        // If the certificate is not yet known, store it in a new ET keystore file.
        Certificate cer = null;
        boolean ret = false;
        try {
            // The text is turned into UTF-8 bytes before CertificateFactory parses a single
            // certificate from it.
            InputStream inStream = new ByteArrayInputStream(certificate.getBytes("UTF-8"));
            KeyStore etKS = KeyStore.getInstance(KeyStore.getDefaultType());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cer = cf.generateCertificate(inStream);

            Log.d(TAG, "DEBUG: " + EtposActivity.getContext().getFilesDir().getPath());
            // Existence is checked by the SHA-1 of the encoded certificate across the private file
            // and the system store, so a duplicate is not written again.
            if ( !certificateExists((X509Certificate)cer) ) {
                String alias = "ETCERT:" + ((X509Certificate)cer).getSubjectDN().toString();

                // etKS is loaded empty rather than from the existing file, so the stored file
                // holds only this one entry afterwards.
                etKS.load(null, null);
                etKS.setCertificateEntry(alias, cer);
                // openFileOutput in MODE_PRIVATE replaces any existing ETCERT file with this
                // keystore.
                etKS.store(EtposActivity.getContext().openFileOutput(ETCERT_FILE, Context.MODE_PRIVATE), ETCERT_PWD);
            }
            // Reached both when the certificate was written and when it already existed, so true
            // does not mean a write took place.
            ret = true;
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Cannot install certificate. Error is: " + e.getMessage() +
                        "\r\nCertificate " + (cer != null ? cer.toString() : "null"));
            Log.d(TAG, "ERROR: ", e);
        }
        return ret;
    }

    /**
     * Returns true only when PKIX validation of the list completes without an exception; the list
     * runs from the end-entity certificate towards the anchor. Any of the caught failures is
     * logged and yields false.
     */
    public static boolean validateCert(ArrayList<Certificate> verifyChain) {

        if (Build.VERSION.SDK_INT < 18)
        {
            Log.e(TAG, "Android 4.3.x aka \"Jelly Bean\" (API >= 18) required");
            return false;
        }

        boolean ret = false;
        try {

            KeyStore ETBKS = keystoreLoad();
            // Every trusted-certificate entry of the merged store becomes a trust anchor; a store
            // with no such entry throws InvalidAlgorithmParameterException, which gives false.
            PKIXParameters arg = new PKIXParameters(ETBKS);
            // Revocation checking is disabled
            arg.setRevocationEnabled(false);


            CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPath cp = cf.generateCertPath(verifyChain);

            // validate throws CertPathValidatorException when no path to an anchor is found, so
            // reaching the next line means the chain passed.
            PKIXCertPathValidatorResult cpvResult = (PKIXCertPathValidatorResult)cpv.validate(cp, arg);
            PolicyNode policyTree = cpvResult.getPolicyTree();
            PublicKey subjectPublicKey = cpvResult.getPublicKey();
            TrustAnchor trustAnchor = cpvResult.getTrustAnchor();

            // The lookups below only log details of the result; none of them affects ret.
            if (policyTree != null) {
                Log.d(TAG, "policyTree depth = " + policyTree.getDepth());
                Log.d(TAG, "policyTree expected policies = " + policyTree.getExpectedPolicies());
                Log.d(TAG, "policyTree policy qualifiers = " + policyTree.getPolicyQualifiers());
            }

            if (subjectPublicKey != null) {
                Log.d(TAG, "public key= " + subjectPublicKey.toString());
            }

            if (trustAnchor != null) {
                Log.d(TAG, "TrustAnchor ca name= " + trustAnchor.getCAName());
                Log.d(TAG, "TrustAnchor ca public key = " + trustAnchor.getCAPublicKey());
                Log.d(TAG, "TrustAnchor name constraints = " + trustAnchor.getNameConstraints());
                Log.d(TAG, "TrustAnchor trustedCert = " + trustAnchor.getTrustedCert());
            }

            Log.d(TAG, "CERTIFICATE VERIFIED WITH SUCCESS");
            ret = true;

        } catch (KeyStoreException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                 CertificateException | CertPathValidatorException e) {
            Log.d(TAG, "ERROR: ", e);
        }
        return ret;
    }

    /**
     * Reads each certificate concatenated in the string, in order, into a chain and validates it.
     * Unlike install, the bytes here use the platform default charset.
     */
    public static boolean verify(String certificate) {
        if (Build.VERSION.SDK_INT < 18)
        {
            return false;
        }

        boolean ret = false;
        try {
            ArrayList<Certificate> verifyChain = new ArrayList<Certificate>();

            InputStream inStream = new ByteArrayInputStream(certificate.getBytes());
            BufferedInputStream chainStream = new BufferedInputStream(inStream);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            X509Certificate root = null, x509cert;
            // Each generateCertificate call consumes one certificate from the stream, so the loop
            // ends once all bytes are used; leftover bytes that are not a certificate raise
            // CertificateException and return false.
            while(chainStream.available() > 0)
            {
                x509cert = (X509Certificate) cf.generateCertificate(chainStream);

                verifyChain.add(x509cert);
                // If basic constraints exists and is CA, we may have found the root certificate
                // (key usage bit 5 is keyCertSign)
                boolean[] keyUsage = x509cert.getKeyUsage();
                // getBasicConstraints returns -1 for a non-CA certificate. If two CA certificates
                // with keyCertSign appear, the later one is kept as root.
                boolean rootCert = x509cert.getBasicConstraints() != -1 &&
                                        keyUsage != null && keyUsage[5];

                if (rootCert)
                {
                    root = x509cert;
                }
            }
            ret = validateCert(verifyChain);
            // root is used only for this message; validation itself uses just the chain and the
            // stores.
            if(!ret && root != null)
                Log.e(TAG, "Cannot validate certificate. The root certificate must be installed on the system CA store: " + root.getSubjectDN());


        } catch (CertificateException | IOException ex) {
            Log.d(TAG, "ERROR: ", ex);
        }
        return ret;
    }

    /**
     * Builds an in-memory store from the private file's entries plus each Android CA store
     * certificate. Nothing is written back, so each call rereads both sources. On a caught error
     * it returns what was built so far, which can be null.
     */
    static private KeyStore keystoreLoad()
    {
        KeyStore ETBKS = null;
        try {

            //Get Keystore
            ETBKS = EtcertKS();
            if (ETBKS == null) {
                // No ET keystore file yet: start from an empty keystore
                ETBKS = KeyStore.getInstance(KeyStore.getDefaultType());
                ETBKS.load(null, null);
            }
            //Pull in Android_CAStore

            KeyStore AndroidCAStore = KeyStore.getInstance("AndroidCAStore");
            AndroidCAStore.load(null, null);
            Enumeration<String> aliases = AndroidCAStore.aliases();

            //Iterate over CA certificates
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                //Add CA Certificate to KeyStore
                X509Certificate cert = (X509Certificate) AndroidCAStore.getCertificate(alias);
                // System aliases are copied unchanged, so a private entry with the same alias
                // would be replaced in this merged copy.
                ETBKS.setCertificateEntry(alias, cert);

            }
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            Log.d(TAG, "ERROR: ", e);
        }
        return ETBKS;
    }

    /**
     * Checks the private file first and the system CA store only if the certificate was not found
     * there. With no file yet, EtcertKS returns null, the lookup on it fails inside
     * keystoreContainsCertificate and reports false, so the system store is still searched.
     */
    static private boolean certificateExists(Certificate cert)
    {
        X509Certificate x509cert = (X509Certificate)cert;
        boolean ret = false;
        try {
            ret = keystoreContainsCertificate(EtcertKS(), x509cert);
            if (!ret)
            {
                // Also checks if the certificate exists in the Android local trusted store
                KeyStore AndroidCAStore = KeyStore.getInstance("AndroidCAStore");
                AndroidCAStore.load(null, null);
                ret = keystoreContainsCertificate(AndroidCAStore, x509cert);
            }
        } catch (Exception e) {
            Log.d(TAG, "ERROR: ", e);
        }
        return ret;
    }

    /**
     * Loads the private file with ETCERT_PWD. Returns null when the file cannot be opened, as
     * before the first install.
     */
    private static KeyStore EtcertKS()
    {
        FileInputStream FIS;
        KeyStore ETBKS = null;
        try {
            FIS = EtposActivity.getContext().openFileInput(ETCERT_FILE);
            ETBKS = KeyStore.getInstance(KeyStore.getDefaultType());
            ETBKS.load(FIS, ETCERT_PWD );
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException  e) {
            Log.d(TAG, "ERROR: ", e);
        }
        return ETBKS;
    }


    /**
     * Matches by SHA-1 digest of the DER encoding, not by alias, so the same certificate under any
     * alias counts; the loop stops at the first match. Any exception, including one from a null
     * store, is logged and yields false.
     */
    static private boolean keystoreContainsCertificate(KeyStore ks, Certificate cert)
    {
        X509Certificate x509cert = (X509Certificate)cert;
        boolean ret = false;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            byte[] x509Encoded = sha.digest(x509cert.getEncoded());

            Enumeration aliases = ks.aliases();
            while (aliases.hasMoreElements() && !ret)
            {
                String alias = (String)aliases.nextElement();
                //Get a key store entry which is trusted CA certificate
                X509Certificate cacert = (X509Certificate)ks.getCertificate(alias);
                byte[] cacertEncoded = MessageDigest.getInstance("SHA1").digest(cacert.getEncoded());
                ret = Arrays.equals(cacertEncoded, x509Encoded);
                Log.d(TAG, cacert.toString());
            }
        } catch (Exception e) {
            Log.d(TAG,"ERROR: ",e);
        }
        return ret;
    }
}
