/*
 * Sends encrypted login credentials as a security plug-in. The first startLogin splits an optional
 * domain prefix off the user name, joins domain, user and password with newlines, ICE-encrypts
 * that text with the class key, and writes it to the caller's stream. The overload with e-mail and
 * auth-type arguments writes nothing and returns 0.
 */
package com.dranetor.erps.pseone.auth;

import com.dranetor.erps.elib.ERPCrypto;
import com.dranetor.sdk.exception.SDKException;
import com.dranetor.sdk.occa.security.internal.AbstractSecurityPlugIn;
import com.dranetor.sdk.occa.security.internal.ISecurityPlugIn;

import java.io.IOException;
import java.io.OutputStream;

public class E1Authentication extends AbstractSecurityPlugIn implements
        ISecurityPlugIn {

    // Placeholder ICE key; the real key must be supplied here.
    private static final byte[] ICEKEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public E1Authentication() {
    }

    @Override
    public int startLogin(String userName, String password, String serverName,
            OutputStream output) throws SDKException {
        // Split an optional "DOMAIN\\user" login into domain and user name.
        String domain = "";
        int separatorIndex = userName.indexOf("\\");
        // Requiring index above 0 means a leading backslash, like no backslash, leaves the whole
        // name as user with an empty domain; "CORP\jdoe" gives index 4, domain "CORP", user
        // "jdoe".
        if (separatorIndex > 0) {
            domain = userName.substring(0, separatorIndex);
            if (userName.length() > separatorIndex + 1) {
                userName = userName.substring(separatorIndex + 1);
            } else {
                // A trailing backslash, as in "CORP\", leaves an empty user name.
                userName = "";
            }
        }
        try {
            // Newline-separated domain, user and password, ICE-encrypted and NUL-terminated.
            String plainText = new String();
            plainText += domain;
            plainText += "\n";
            plainText += userName;
            plainText += "\n";
            plainText += password;
            String encrypted = ERPCrypto.iceEncryptUTF8(ICEKEY, plainText);
            byte encryptedBytes[] = encrypted.getBytes("UTF-8");
            output.write(encryptedBytes);
            // The zero byte after the encrypted text marks where it ends.
            output.write(0);
            return 2;
        } catch (IOException e) {
            // This also catches the UnsupportedEncodingException from getBytes, since it extends
            // IOException.
            throw new SDKException.Unexpected(e);
        }
    }

    @Override
    public int startLogin(String userName, String password,
            String serverName, String useEmailAddress, String authType,
            OutputStream output) throws SDKException {
        return 0;
    }

}
