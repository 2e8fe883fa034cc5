/*
 * Gets a CMS's IOR over a plain TCP socket, given a server string of the form host or host:port.
 * find splits the port off (default 6400), then tries each address from resolveHostName in order
 * until one connects. It then writes the spec's kind, reads a length-prefixed IOR string, and
 * reads and discards a second length-prefixed block. The IOR is returned as SI_SERVER_IOR in a
 * one-element bag array, and failures to resolve, connect or read become NotFoundInDirectory or
 * InvalidCMSPort. The connect timeout comes from a system property read once in the constructor.
 */
package com.dranetor.enterprise.ocaframework;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class RawSocketDirectory implements IDirectory
{

    /**
     * Default ILogger instance
     */
    private static final ILogger LOG = LoggerManager.getLogger("com.dranetor.enterprise.ocaframework.RawSocketDirectory");

    /**
     * Connect timeout in milliseconds; a value of 0 or less makes find connect with the plain
     * Socket constructor and no timeout.
     */
    private int m_socketTimeout = 20000;

    public RawSocketDirectory()
    {
        // Read once per instance; a non-numeric value makes the constructor throw
        // NumberFormatException.
        Properties props = (Properties)System.getProperties().clone();
        if (props.getProperty("businessobjects.enterprise.socket.time_out") != null)
        {
            m_socketTimeout = Integer.parseInt(props
                    .getProperty("businessobjects.enterprise.socket.time_out"));
        }
    }

    /**
     * Resolve a hostname to its IP addresses. If the main address of the host belongs to a
     * local network interface, the non link-local addresses of that interface are returned;
     * otherwise all addresses of the hostname are returned.
     * 
     * @param hostname
     * @return address matching service networks
     * @throws UnknownHostException in case of resolve fail
     */
    public static InetAddress[] resolveHostName(String hostname) throws UnknownHostException
    {
        // getByName throws UnknownHostException for an unresolvable name, and find handles that
        // case itself.
        InetAddress mainAddress = InetAddress.getByName(hostname);
        try
        {
            NetworkInterface iface = NetworkInterface.getByInetAddress(mainAddress);
            if (iface == null)
            {
                // interface not found, getting all address
                return InetAddress.getAllByName(hostname);
            }
            else
            {
                ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
                Enumeration<InetAddress> ifaceAddresses = iface.getInetAddresses();
                while (ifaceAddresses.hasMoreElements())
                {
                    InetAddress address = ifaceAddresses.nextElement();
                    if (!address.isLinkLocalAddress())
                    {
                        LOG.info(String.format("resolve host %s address %s", hostname, address
                                .getHostAddress()));
                        addresses.add(address);
                    }
                }
                // An interface with only link-local addresses falls through to getAllByName, the
                // same as the SocketException path.
                if (!addresses.isEmpty())
                {
                    return addresses.toArray(new InetAddress[addresses.size()]);
                }
            }
        }
        catch (SocketException ex)
        {
            LOG.error(String.format("%s: cannot find network interface", mainAddress), ex);
        }
        // fall back to all addresses of the hostname
        return InetAddress.getAllByName(hostname);
    }

    @Override
    public IPropertyBag[] find(ServerSpec spec, String uri, String propIDs, int mode)
            throws OCAFrameworkException
    {

        String svr = spec.getAPS();
        String targetSearchName = spec.getName();
        String kind = spec.getKind();

        if (LOG.isDebugEnabled())
        {
            LOG.debug("find(): svr=" + svr + ",target=" + targetSearchName + ",kind=" + kind
                    + ",uri=" + uri);
        }

        String iorString = null;
        String hostName = svr;
        int portNumber = 6400;
        // An index of -1 means the string has no port and 6400 is kept; for example, "host:6401"
        // gives host "host" and port 6401, while a non-numeric suffix throws InvalidCMSPort.
        int index = APSServerHandler.findPortIndex(svr);
        if (index != -1)
        {
            hostName = svr.substring(0, index);
            try
            {
                portNumber = Integer.parseInt(svr.substring(index + 1));
            }
            catch (NumberFormatException e)
            {
                LOG.error("find(): svr=" + svr, e);
                throw new OCAFrameworkException.InvalidCMSPort(svr, e);
            }
        }

        // Try to get a socket - could take several attempts:
        // - one for each address returned by resolveHostName
        Socket iorSocket = null;
        try
        {
            InetAddress[] allAddresses = resolveHostName(hostName);
            int i = 0;
            // i advances only in the IOException handler; a successful connect breaks out, and a
            // failure on the last address rethrows to the outer handler, which throws
            // NotFoundInDirectory.
            while (i < allAddresses.length)
            {
                InetAddress address = allAddresses[i];
                try
                {
                    if (LOG.isDebugEnabled()){
                        LOG.debug("RawSocketDirectory::find() m_socketTimeout="+m_socketTimeout);
                    }                    
                    if (m_socketTimeout > 0)
                    {
                        iorSocket = new Socket();
                        // Binding to null takes an ephemeral local port, so that connect can then
                        // be called with the timeout.
                        iorSocket.bind(null);
                        iorSocket.connect(new InetSocketAddress(address, portNumber), m_socketTimeout);
                        break;
                    }
                    iorSocket = new Socket(address, portNumber);
                    break;
                }
                catch (IOException e)
                {
                    // a refused, timed out or unroutable address: release its socket, try the next
                    if (iorSocket != null)
                    {
                        try
                        {
                            iorSocket.close();
                        }
                        catch (IOException e1)
                        {
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug("find(): failed to close socket: " + e1.getMessage(), e1);
                            }
                        }
                    }
                    if (i == allAddresses.length - 1)
                    {
                        throw e;
                    }
                    i++;
                }
                catch (IllegalArgumentException e)
                {
                    if (LOG.isInfoEnabled())
                    {
                        LOG.info("find(): hostName=" + hostName + ",svr=" + svr + ",port="
                                + portNumber, e);
                    }
                    throw new OCAFrameworkException.InvalidCMSPort(svr, e);
                }
            }
        }
        catch (UnknownHostException e)
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info("find(): hostName=" + hostName + ",svr=" + svr + ",port=" + portNumber,
                        e);
            }
            // An unknown host is retried once with only its first label, without a connect
            // timeout; for example, "a.b.c" becomes "a", and a name with no dot fails at once.
            int pos = hostName.indexOf('.');
            if (pos == -1)
                throw new OCAFrameworkException.NotFoundInDirectory(svr, e);
            hostName = hostName.substring(0, pos);
            try
            {
                iorSocket = new Socket(hostName, portNumber);
            }
            catch (UnknownHostException ex)
            {
                if (LOG.isInfoEnabled())
                {
                    LOG.info("find(): hostName=" + hostName + ",svr=" + svr + ",port="
                            + portNumber, ex);
                }
                throw new OCAFrameworkException.NotFoundInDirectory(svr, ex);
            }
            catch (IOException ex)
            {
                if (LOG.isInfoEnabled())
                {
                    LOG.info("find(): hostName=" + hostName + ",svr=" + svr + ",port="
                            + portNumber, ex);
                }
                throw new OCAFrameworkException.NotFoundInDirectory(svr, ex);
            }
        }
        catch (IOException e)
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info("find(): hostName=" + hostName + ",svr=" + svr + ",port=" + portNumber, e);
            }
            throw new OCAFrameworkException.NotFoundInDirectory(svr, e);
        }
        DataOutputStream out = null;
        DataInputStream in = null;
        try
        {
            // The read timeout is fixed at 10 seconds, whatever the configured connect timeout.
            iorSocket.setSoTimeout(10000);
            out = new DataOutputStream(iorSocket.getOutputStream());
            in = new DataInputStream(iorSocket.getInputStream());
        }
        catch (IOException e)
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info("find(): hostName=" + hostName + ",svr=" + svr + ",port=" + portNumber, e);
            }
            try
            {
                iorSocket.close();
            }
            catch (IOException e1)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("find(): failed to close socket: " + e.getMessage(), e);
                }
            }
            throw new OCAFrameworkException.NotFoundInDirectory(svr, e);
        }
        try
        {
            // The request is only the kind's ISO-8859-1 bytes, with no length prefix and no
            // terminator.
            out.write(kind.getBytes("ISO-8859-1"));
            out.flush();
            // readInt reads a 4-byte big-endian length; the IOR must be 0 to 5120 bytes long, or
            // the lookup fails.
            int inLen = in.readInt();
            if (inLen < 0 || inLen > 5120)
            {
                if (LOG.isInfoEnabled())
                {
                    LOG.info("find(): hostName=" + hostName + ",svr=" + svr + ",port="
                            + portNumber);
                }
                throw new OCAFrameworkException.NotFoundInDirectory(svr, null);
            }
            byte[] inBytes = new byte[inLen];
            in.readFully(inBytes, 0, inLen);
            iorString = new String(inBytes, "ISO-8859-1");
            LOG.assertTrue(iorString.startsWith("IOR"),
                    "find(): iorString should start with \"IOR\"");
            inBytes = null;
            // The second block may have any nonnegative length; it is drained through a buffer of
            // at most 5120 bytes and discarded, so a length of 12000 is read as 5120, 5120 and
            // then 1760.
            inLen = in.readInt();
            if (inLen < 0)
            {
                if (LOG.isInfoEnabled())
                {
                    LOG.info("find(): hostName=" + hostName + ",svr=" + svr + ",port="
                            + portNumber);
                }
                throw new OCAFrameworkException.NotFoundInDirectory(svr, null);
            }
            inBytes = new byte[Math.min(inLen, 5120)];
            while (inLen > 0)
            {
                int chunk = Math.min(inLen, inBytes.length);
                in.readFully(inBytes, 0, chunk);
                inLen -= chunk;
            }
            inBytes = null;

        }
        catch (IOException ioe)
        {
            // This also covers an EOFException when the server closes the connection before a
            // length or body is complete.
            throw new OCAFrameworkException.NotFoundInDirectory(svr, ioe);
        }
        finally
        {
            // in and out are non-null here because stream setup either succeeded or threw; each
            // close has its own try so that one failure does not skip the others.
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("find(): failed to close data input stream: " + e.getMessage(), e);
                }
            }
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("find(): failed to close data output stream: " + e.getMessage(), e);
                }
            }
            try
            {
                iorSocket.close();
            }
            catch (IOException e)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("find(): failed to close socket: " + e.getMessage(), e);
                }
            }
        }
        // The result is always one bag holding only SI_SERVER_IOR.
        IPropertyBag[] props = new IPropertyBag[1];
        props[0] = new FrameworkPropertyBag();
        ((FrameworkPropertyBag) props[0]).setProperty(PropertyIDs.SI_SERVER_IOR, iorString);
        return props;
    }
}
