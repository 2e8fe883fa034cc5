/*
 * Implements login handling for a security plug-in. The four-argument startLogin stores the
 * username and password in a SecSBUserNameObj, packs them into a byte buffer and writes that
 * buffer to the caller's reply stream, returning 2. The six-argument overload returns 0 and writes
 * nothing. No state is kept between calls.
 */
package com.dranetor.erps.siebel.auth;

import com.dranetor.sdk.exception.SDKException;
import com.dranetor.sdk.occa.security.internal.AbstractSecurityPlugIn;
import com.dranetor.sdk.occa.security.internal.ISecurityPlugIn;

import java.io.IOException;
import java.io.OutputStream;

public class Siebel7Authentication extends AbstractSecurityPlugIn implements ISecurityPlugIn
{

	/* (non-Javadoc)
	 * @see com.dranetor.sdk.occa.security.internal.ISecurityPlugIn#startLogin(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.io.OutputStream)
	 */
	public int startLogin(String username, String password, String serverName, String useEmailAddress, String authtype,
			OutputStream clientReplyBuffer) throws SDKException {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.dranetor.sdk.occa.security.internal.ISecurityPlugIn#startLogin(java.lang.String, java.lang.String, java.lang.String, java.io.OutputStream)
	 */
	public int startLogin(String username, String password, String serverName,
	      OutputStream clientReplyBuffer) throws SDKException
	{     

      SecSBUserNameObj prop = new SecSBUserNameObj();
      prop.setUserName("",
         username,
         password);
      
      try
      {
         // A null buffer is treated as a failure and becomes SDKException.Unexpected, so nothing
         // is written to the stream in that case.
         byte[] prop_buf = prop.packLoginBuf();
         if (prop_buf != null)
         {
            // Bytes may already be in the stream if a later write fails, since the two writes are
            // not atomic.
            clientReplyBuffer.write(prop_buf);
            clientReplyBuffer.write(0); // trailing null char
            return 2; // login done
         }
         else
            throw new SDKException.Unexpected();
      }
      catch (java.io.IOException io_ex) 
      {
         // The IOException is printed and then wrapped, so callers only ever see SDKException from
         // this method.
         io_ex.printStackTrace(System.err);
         throw new SDKException.Unexpected(io_ex);
      }
	}

}
