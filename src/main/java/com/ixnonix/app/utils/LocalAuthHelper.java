package com.ixnonix.app.utils;

import android.content.Context;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkCert;
import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.CkPrivateKey;
import com.chilkatsoft.CkPublicKey;
import com.chilkatsoft.CkRsa;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.GetAccountInfoResponse;
import com.ixnonix.app.crypto.Encryption;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Keeps per-account credential files in the app-private "certs" directory: a base64 PKCS12
 * certificate (.p12) and an RSA-encrypted secret (.pbe), both named by an MD5 of the account.
 */
public class LocalAuthHelper {

    private static String STORAGE_DIR = "certs";
    /**
     * Mixed into the file-name hash only under basic authentication, so it must be set before any
     * read or write or the files land under a different name.
     */
    private static String APPENDIX = "";

    // // // // // // // // // // // // // // //
    // PRIVATE METHODS
    // // // // // // // // // // // // // // //

    private static String accountToHash(String account, String extension){

        // The stored auth method is read on every call, so changing it between storing and loading
        // makes the same account map to a different file.
        String hashAccount = "";
        // Hash the account name to build the local file name
        String authType = SessionManager.getInstance().getStoredAuthMethod();

        if(authType.equals(AuthenticationMethod.BasicAuthentication.toString())){
            hashAccount = account+ getAppendix();
        } else {
            hashAccount = account;
        }
        // For example, "alice" with appendix "x" under basic authentication gives md5("alicex")
        // plus ".p12"; any other method gives md5("alice") plus ".p12".
        return Encryption.md5(hashAccount)+extension;
    }

    // // // // // // // // // // // // // // //
    // PUBLIC METHODS
    // // // // // // // // // // // // // // //

    /**
     * Downloads a certificate from the API and stores it into the local storage.
     *
     * @param fileName The local storage file name
     * @param token The API token
     * @param context The applications context to access the local file storage
     */
    public static void downloadCertificate(String fileName, String token, Context context){
        GetAccountInfoResponse resp = APIController.GetAccountInfo( token);
        // Only status 1 stores anything; on any other status the existing local certificate is
        // left untouched.
        if( resp.getStatus() == 1) {

            String certificate = resp.getSecurityInfo().getSSLTunnelCert();
            // Store certificate
            storeCertificate(fileName, certificate, context);
        }
    }

    /**
     * Fetches a new user certificate to support SAML authentication method
     * @param fileName The local file name
     * @param certkey The user certificate key
     * @param token The API token
     * @param context The local file system
     */
    public static void downloadCertificateSAML(String fileName, String certkey, String token, Context context){
        // Same as downloadCertificate, but the certificate key is sent along with the token.
        GetAccountInfoResponse resp = APIController.GetAccountInfo( token, certkey);
        if( resp.getStatus() == 1) {

            String certificate = resp.getSecurityInfo().getSSLTunnelCert();
            // Store certificate
            storeCertificate(fileName, certificate, context);
        }
    }

    /**
     * Validates the certificate
     *
     * @param fileName The local file name
     * @param password The certificate password
     * @param context The applications context to access the local file storage
     * @return True if the certificate is valid, False otherwise
     */
    public static boolean validateCertificate(String fileName, String password, Context context){
        // A missing file and a wrong password both give false, so callers cannot tell them apart.
        boolean isValid = true;
        // Load certificate
        String p12 = getCertificatePKCS( fileName, context);
        CkCert cert = new CkCert();
        if( p12 == null){
            isValid = false;
        } else {
            CkByteData byteData = new CkByteData();
            byteData.appendEncoded(p12, "base64");
            isValid = cert.LoadPfxData(byteData, password);
        }
        return isValid;
    }


    /**
     * Gets the base 64 encoded certificate file
     *
     * @param fileName The local file name
     * @param context The applications context to access the local file storage
     * @return the certificate in base64 encoding
     */
    public static String getCertificatePKCS(String fileName, Context context){

        // The parameter is an account name, not a file name; the real name is derived here.
        fileName = accountToHash( fileName, ".p12");

        File file = new File(context.getDir(STORAGE_DIR, Context.MODE_PRIVATE), fileName);

        String p12file = null;

        try {

            // Read certificate file
            FileInputStream fis = new FileInputStream( file);
            InputStreamReader isr = new InputStreamReader(fis);
            // The buffer is sized from available(), which for a local file is its byte length;
            // this holds as long as the content is single-byte base64 text.
            char[] inputBuffer = new char[fis.available()];
            isr.read(inputBuffer);
            isr.close();
            fis.close();
            p12file = new String(inputBuffer);
        } catch (FileNotFoundException e) {
           // A missing file is reported only as a stack trace and ends as a null return, which
           // callers treat as having no certificate.
           e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }
        return p12file;
    }

    /**
     * Stores a certificate in the applications context
     *
     * @param fileName A unique name for the certificate
     * @param certificate The certificate in base64 encoding
     * @param context The applications context to use
     */
    private static void storeCertificate(String fileName, String certificate, Context context){

        fileName = accountToHash( fileName, ".p12");

        File file = new File(context.getDir(STORAGE_DIR, Context.MODE_PRIVATE), fileName);
        FileOutputStream outputStream;

        try {

            // Write certificate file
            outputStream = new FileOutputStream( file);
            // Writes the base64 text as it is, without decoding it, so readers must base64-decode
            // the contents before loading the PFX.
            OutputStreamWriter osw = new OutputStreamWriter(outputStream);
            osw.write(certificate);
            osw.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }

    }

    /**
     * Reads the encrypted secret password that is used to access the local private key
     *
     * @param filename The account name
     * @param context The applications context to access the file system
     * @return The encrypted secret, empty if it could not be loaded
     */
    public static CkByteData getEncryptedSecret(String filename, Context context){
        filename = accountToHash( filename, ".pbe");
        // Read the PBE key
        File secretKeys = new File(context.getDir(STORAGE_DIR, Context.MODE_PRIVATE), filename);
        CkByteData encryptedSecret = new CkByteData();
        // On failure the empty buffer is still returned, and getSecret reads an empty buffer as
        // having no stored secret.
        boolean success = encryptedSecret.loadFile(secretKeys.getAbsolutePath());

        if( !success){
            System.out.println("Could not load secret key from "+secretKeys.getAbsolutePath());

        }
        return encryptedSecret;
    }

    /**
     * Stores an encrypted secret to the local storage
     *
     * @param filename The account name
     * @param encryptedSecret The secret phrase to store
     * @param context The applications context to access the file system
     */
    private static void storeEncryptedSecret(String filename, CkByteData encryptedSecret, Context context){
        filename = accountToHash(filename, ".pbe");
        // Write the PBE key
        File secretKeys = new File(context.getDir(STORAGE_DIR, Context.MODE_PRIVATE), filename);
        // A failed write is only logged, so the next getSecret call generates a new secret and
        // data protected by the old one can no longer be opened.
        boolean success = encryptedSecret.saveFile(secretKeys.getAbsolutePath());
        if( !success){
            System.out.println("Could not write secret key to "+secretKeys.getAbsolutePath());
        }
    }

    /**
     * Retrieves the secret password to access the locally stored key
     *
     * @param filename The account name
     * @param password The PKCS12 file password that also protects the authentication certificate
     * @param context The applications context to access the file system
     * @return The decrypted secret, a newly generated one if none was stored, or null if the certificate could not be loaded
     */
    public static String getSecret(String filename,  String password, Context context){
        String secret= null;

        // The encrypted secret is loaded before the certificate is checked; without a loadable
        // certificate it is never used and null is returned.
        CkByteData encryptedSecret = getEncryptedSecret(filename, context);
        CkCert cert = getCertificate(filename, password, context);

        if( cert != null) {
            CkPrivateKey privateKey = cert.ExportPrivateKey();
            CkPublicKey publicKey = cert.ExportPublicKey();

            CkRsa rsa = new CkRsa();
            // An unlock failure is thrown instead of returned as null, so callers see it as an
            // exception.
            boolean success = rsa.UnlockComponent("CHILKAT_RSA_UNLOCK_CODE");
            if (!success) {
                throw new RuntimeException(rsa.lastErrorText());
            }
            // This is the first-use path: an empty or missing .pbe file causes a new secret to be
            // created and persisted.
            if (encryptedSecret == null || encryptedSecret.getSize() == 0) {

                // Generate new secret key
                secret = getRandomPassword();
                // The new secret is encrypted with the certificate's public key, so only the
                // matching private key in the same PKCS12 can recover it.
                rsa.ImportPublicKey(publicKey.getXml());
                // This call fills the same buffer that is saved below.
                success = rsa.EncryptString(secret,false,encryptedSecret);
                if( !success){
                    throw new RuntimeException(rsa.lastErrorText());
                }
                storeEncryptedSecret(filename, encryptedSecret, context);

            } else {
                // Decrypt the secret key
                success = rsa.ImportPrivateKey(privateKey.getXml());
                secret = rsa.decryptString(encryptedSecret, true);
            }


        }

        return secret;
    }

    /**
     * The private key of the certificate or null if it fails
     * @param filename The account name
     * @param password The PKCS12 file password
     * @param context The applications context to access the file system
     * @return The private key or null
     */
    public static CkPrivateKey getPrivateKey(String filename,  String password, Context context){
        CkPrivateKey privateKey = null;
        String p12 = getCertificatePKCS(filename, context);
        // Duplicates the loading logic in getCertificate, but here an exception from LoadPfxData
        // is not caught.
        CkCert cert = new CkCert();
        if( p12 != null) {
            CkByteData byteData = new CkByteData();
            byteData.appendEncoded(p12, "base64");
            boolean success = cert.LoadPfxData(byteData, password);
            if( success){
                privateKey = cert.ExportPrivateKey();
            }
        }
        return privateKey;
    }

    /**
     * The certificate or null if it is not stored or cannot be loaded
     * @param filename The account name
     * @param password The PKCS12 file password
     * @param context The applications context to access the file system
     * @return The certificate or null
     */
    public static CkCert getCertificate(String filename,  String password, Context context){
        String p12 = getCertificatePKCS(filename, context);
        CkCert cert = new CkCert();
        if( p12 == null) {
            cert = null;
        } else {
            CkByteData byteData = new CkByteData();
            byteData.appendEncoded(p12, "base64");
            // Both a false result and an exception from the PFX load give null, so a wrong
            // password looks the same as a corrupt file.
            try {
                boolean success = cert.LoadPfxData(byteData, password);
                if( !success){
                    cert = null;
                }
            } catch (Exception e){
                e.printStackTrace();
                cert = null;
            }
        }
        return cert;
    }

    /**
     * Generates 32 random bytes encoded as a string
     * @return The encoded random password
     */
    public static String getRandomPassword(){
        CkCrypt2 crypt = new CkCrypt2();
        // Produces 32 random bytes in the object's default encoding; this string becomes the
        // secret stored under RSA encryption.
        return crypt.genRandomBytesENC(32);
    }

    /**
     * Changes the file names for every account under basic authentication; set this before any
     * other call.
     */
    public static void setAppendix(String appendix) {
        APPENDIX = appendix;
    }

    public static String getAppendix() {
        return APPENDIX;
    }
}
