package com.dranetor.erps.psenterprise.auth;

import com.dranetor.erps.elib.ERPCrypto;
import com.dranetor.sdk.exception.SDKException;
import com.dranetor.sdk.occa.security.internal.AbstractSecurityPlugIn;
import com.dranetor.sdk.occa.security.internal.ISecurityPlugIn;

import java.io.IOException;
import java.io.OutputStream;

public class PSEnterpriseAuthentication extends AbstractSecurityPlugIn implements ISecurityPlugIn {
    private static final byte[]     ICEKEY =
    {
    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    @Override
    public int startLogin(String userName, String password, String serverName, OutputStream out) throws SDKException {
        
        String domain = "";
        
        // Only a backslash after the first character splits the name. "CORP\jsmith" gives domain
        // "CORP" and user "jsmith", "CORP\" gives an empty user, and "\jsmith" stays whole with an
        // empty domain.
        int idx = userName.indexOf("\\");
        if (idx > 0)
        {
            domain = userName.substring(0,idx);
            if (userName.length() > idx+1)
                userName = userName.substring(idx+1);
            else
                userName = "";
        }
        
        try {
            // Empty parts still keep both newline separators, so "CORP", "jsmith", "pw" becomes
            // "CORP\njsmith\npw".
            String unenc = new String();
            unenc += domain;
            unenc += "\n";
            unenc += userName;
            unenc += "\n";
            unenc += password;
            
            String enc = ERPCrypto.iceEncryptUTF8(ICEKEY, unenc);
            
            byte[] encBytes = enc.getBytes("UTF-8");
            out.write(encBytes);

            /* append terminating zero byte */
            out.write(0);

        } catch (IOException e) {
            // Stream write failures surface as SDKException.Unexpected.
            throw new SDKException.Unexpected(e);
        }

        return 2;
    }

	@Override
	public int startLogin(String userName, String password, String serverName, String useEmailAddress, String authType, OutputStream out)
			throws SDKException {
		return 0;
	}
}
