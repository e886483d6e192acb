/*
 * Hands out SSL sockets from a TLSv1.2 SSLContext that is set up with the platform's default key
 * and trust managers, and passes each socket through two steps before returning it. enableTls sets
 * the enabled protocols by API level: TLS 1.0 to 1.2 on Jelly Bean and later, TLS 1.0 alone before
 * that. wrapSocket then wraps any SSLSocket in TlsCompatSocket, which asks the underlying socket
 * for session tickets by reflection and, through DelegatingSocket, forwards the socket calls it
 * overrides. Because enableTls runs before wrapping, only later setEnabledProtocols calls meet the
 * wrapper's SSLv3 handling.
 */
package hk.org.ha.mbooking.utility.common;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
	
	/**
	 * Every createSocket call and cipher-suite query gets its factory afresh from this context.
	 */
	SSLContext sslContext;
	private SSLSocketFactory delegate;
	
	/**
	 * If no TLSv1.2 provider exists, getInstance throws NoSuchAlgorithmException to the caller. A
	 * CertificateException or IOException from the key store load is only printed, and in that
	 * case init below is skipped, so later socket calls on the context fail.
	 */
	public TlsSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		
		sslContext = SSLContext.getInstance("TLSv1.2");
		
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			
			// Use the platform's default trust managers
			sslContext.init(null, null, null);
						
			delegate = sslContext.getSocketFactory();
			
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Non-SSL sockets are returned as they are; enableTls has already returned the same object it
	 * received.
	 */
	private static Socket wrapSocket(Socket socket) {
		if (socket instanceof SSLSocket) {
			return new TlsCompatSocket((SSLSocket) socket);
		}
		
		return socket;
	}
	
	/**
	 * A null or non-SSL socket passes through untouched.
	 */
	private Socket enableTls(Socket socket) {
		if (socket != null && (socket instanceof SSLSocket)) {
			// JELLY_BEAN is API level 16; earlier devices get TLS 1.0 alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
			} else {
				((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1"});
			}
		}
		
		return socket;
	}
	
	@Override
	public Socket createSocket() throws IOException {
		// Unconnected socket; because the protocol list is set before connect, it takes effect
		// when the handshake runs.
		return wrapSocket(enableTls(sslContext.getSocketFactory().createSocket()));
	}
	
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return wrapSocket(enableTls(sslContext.getSocketFactory().createSocket(host, port)));
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return wrapSocket(enableTls(sslContext.getSocketFactory().createSocket(host, port, localHost, localPort)));
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return wrapSocket(enableTls(sslContext.getSocketFactory().createSocket(host, port)));
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return wrapSocket(enableTls(sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort)));
	}
	
	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// Layers TLS over an existing connected socket; autoClose decides whether closing the SSL
		// socket also closes that underlying socket.
		return wrapSocket(enableTls(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose)));
	}
	
	@Override
	public String[] getDefaultCipherSuites() {
		// Reported from the same context that creates the sockets, so the lists match what they
		// can use.
		return sslContext.getSocketFactory().getDefaultCipherSuites();
	}
	
	@Override
	public String[] getSupportedCipherSuites() {
		return sslContext.getSocketFactory().getSupportedCipherSuites();
	}
	
	/**
	 * Adds two things on top of plain forwarding: it turns on session tickets where the socket
	 * offers them, and it filters a request to enable SSLv3 alone.
	 */
	private static class TlsCompatSocket extends DelegatingSocket {
		
		private TlsCompatSocket(SSLSocket delegate) {
			super(delegate);
			// The reflective call is skipped for
			// org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImpl. For any other class,
			// getMethod finds only a public setUseSessionTickets(boolean), and the three
			// reflection errors caught below are ignored.
			if (!delegate.getClass().getCanonicalName().equals("org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImpl")) {
				try {
					Method setUseSessionTickets = delegate.getClass().getMethod("setUseSessionTickets", boolean.class);
					if (setUseSessionTickets != null) {
						setUseSessionTickets.invoke(delegate, true);
					}
				} catch (NoSuchMethodException e) {
					// Ignore
				} catch (InvocationTargetException e) {
					// Ignore
				} catch (IllegalAccessException e) {
					// Ignore
				}
			}
		}
		
		@Override
		public void setEnabledProtocols(String[] protocols) {
			// Only a request for exactly {"SSLv3"} is changed. If the socket currently enables
			// {"SSLv3","TLSv1"}, it is given {"TLSv1"}. If it enables just {"SSLv3"}, that
			// one-entry list is passed on unchanged because the size check keeps a last entry. Any
			// other request, including null, goes straight through.
			if (protocols != null && protocols.length == 1 && "SSLv3".equals(protocols[0])) {
				List protocolList = new ArrayList<String>(Arrays.asList(this.wrappedSocket.getEnabledProtocols()));
	            if (protocolList.size() > 1) {
	                protocolList.remove("SSLv3");
	            }
	            // The raw List needs the cast back to String[] for the setter.
	            protocols = (String[]) protocolList.toArray(new String[protocolList.size()]);
			}
			
			// Reaches the wrapped socket through DelegatingSocket's forwarding.
			super.setEnabledProtocols(protocols);
		}
		
	}
	
	/**
	 * Extends SSLSocket so it can be returned wherever an SSLSocket is expected. Each overridden
	 * method forwards to wrappedSocket, so connection state, streams, session and options live in
	 * that socket, not in this wrapper.
	 */
	private static class DelegatingSocket extends SSLSocket {
		/**
		 * Final and set once in the constructor; every forwarding call uses this same socket.
		 */
		protected final SSLSocket wrappedSocket;

        DelegatingSocket(SSLSocket delegate) {
            this.wrappedSocket = delegate;
        }

		@Override
		public void addHandshakeCompletedListener(
				HandshakeCompletedListener listener) {
			this.wrappedSocket.addHandshakeCompletedListener(listener);
		}

		@Override
		public void bind(SocketAddress localAddr) throws IOException {
			this.wrappedSocket.bind(localAddr);
		}

		@Override
		public synchronized void close() throws IOException {
			this.wrappedSocket.close();
		}
	
		@Override
		public void connect(SocketAddress remoteAddr) throws IOException {
			// Connects the wrapped socket; handshake and streams then run on it, with the
			// protocols enableTls set earlier.
			this.wrappedSocket.connect(remoteAddr);			
		}

		@Override
		public void connect(SocketAddress remoteAddr, int timeout)
				throws IOException {
			this.wrappedSocket.connect(remoteAddr, timeout);
		}

		@Override
		public boolean equals(Object o) {
			return this.wrappedSocket.equals(o);
		}

		@Override
		public SocketChannel getChannel() {
			return this.wrappedSocket.getChannel();
		}

		@Override
		public boolean getEnableSessionCreation() {
			return this.wrappedSocket.getEnableSessionCreation();
		}

		@Override
		public String[] getEnabledCipherSuites() {
			return this.wrappedSocket.getEnabledCipherSuites();
		}

		@Override
		public String[] getEnabledProtocols() {
			return this.wrappedSocket.getEnabledProtocols();
		}

		@Override
		public InetAddress getInetAddress() {
			return this.wrappedSocket.getInetAddress();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// The caller reads straight from the wrapped socket's stream; the wrapper adds no
			// buffering or translation.
			return this.wrappedSocket.getInputStream();
		}

		@Override
		public boolean getKeepAlive() throws SocketException {
			return this.wrappedSocket.getKeepAlive();
		}

		@Override
		public InetAddress getLocalAddress() {
			return this.wrappedSocket.getLocalAddress();
		}

		@Override
		public int getLocalPort() {
			return this.wrappedSocket.getLocalPort();
		}

		@Override
		public SocketAddress getLocalSocketAddress() {
			return this.wrappedSocket.getLocalSocketAddress();
		}

		@Override
		public boolean getNeedClientAuth() {
			return this.wrappedSocket.getNeedClientAuth();
		}

		@Override
		public boolean getOOBInline() throws SocketException {
			return this.wrappedSocket.getOOBInline();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			// Writes likewise go straight to the wrapped socket's stream.
			return this.wrappedSocket.getOutputStream();
		}

		@Override
		public int getPort() {
			return this.wrappedSocket.getPort();
		}

		@Override
		public synchronized int getReceiveBufferSize() throws SocketException {
			return this.wrappedSocket.getReceiveBufferSize();
		}

		@Override
		public SocketAddress getRemoteSocketAddress() {
			return this.wrappedSocket.getRemoteSocketAddress();
		}

		@Override
		public boolean getReuseAddress() throws SocketException {
			return this.wrappedSocket.getReuseAddress();
		}

		@Override
		public synchronized int getSendBufferSize() throws SocketException {
			return this.wrappedSocket.getSendBufferSize();
		}

		@Override
		public SSLSession getSession() {
			// The session, including the negotiated protocol and cipher suite, belongs to the
			// wrapped socket.
			return this.wrappedSocket.getSession();
		}

		@Override
		public int getSoLinger() throws SocketException {
			return this.wrappedSocket.getSoLinger();
		}

		@Override
		public synchronized int getSoTimeout() throws SocketException {
			return this.wrappedSocket.getSoTimeout();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return this.wrappedSocket.getSupportedCipherSuites();
		}

		@Override
		public String[] getSupportedProtocols() {
			return this.wrappedSocket.getSupportedProtocols();
		}

		@Override
		public boolean getTcpNoDelay() throws SocketException {
			return this.wrappedSocket.getTcpNoDelay();
		}

		@Override
		public int getTrafficClass() throws SocketException {
			return this.wrappedSocket.getTrafficClass();
		}

		@Override
		public boolean getUseClientMode() {
			return this.wrappedSocket.getUseClientMode();
		}

		@Override
		public boolean getWantClientAuth() {
			return this.wrappedSocket.getWantClientAuth();
		}

		@Override
		public boolean isBound() {
			return this.wrappedSocket.isBound();
		}

		@Override
		public boolean isClosed() {
			return this.wrappedSocket.isClosed();
		}

		@Override
		public boolean isConnected() {
			return this.wrappedSocket.isConnected();
		}

		@Override
		public boolean isInputShutdown() {
			return this.wrappedSocket.isInputShutdown();
		}

		@Override
		public boolean isOutputShutdown() {
			return this.wrappedSocket.isOutputShutdown();
		}

		@Override
		public void removeHandshakeCompletedListener(
				HandshakeCompletedListener listener) {
			this.wrappedSocket.removeHandshakeCompletedListener(listener);
		}

		@Override
		public void sendUrgentData(int data) throws IOException {
			this.wrappedSocket.sendUrgentData(data);
		}

		@Override
		public void setEnableSessionCreation(boolean flag) {
			this.wrappedSocket.setEnableSessionCreation(flag);
		}

		@Override
		public void setEnabledCipherSuites(String[] suites) {
			this.wrappedSocket.setEnabledCipherSuites(suites);
		}

		@Override
		public void setEnabledProtocols(String[] protocols) {
			// Final step for TlsCompatSocket's filtered list as well as for direct calls.
			this.wrappedSocket.setEnabledProtocols(protocols);
		}

		@Override
		public void setKeepAlive(boolean keepAlive) throws SocketException {
			this.wrappedSocket.setKeepAlive(keepAlive);
		}

		@Override
		public void setNeedClientAuth(boolean need) {
			this.wrappedSocket.setNeedClientAuth(need);
		}

		@Override
		public void setOOBInline(boolean oobinline) throws SocketException {
			this.wrappedSocket.setOOBInline(oobinline);
		}

		@Override
		public void setPerformancePreferences(int connectionTime, int latency,
				int bandwidth) {
			this.wrappedSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
		}

		@Override
		public synchronized void setReceiveBufferSize(int size)
				throws SocketException {
			this.wrappedSocket.setReceiveBufferSize(size);
		}

		@Override
		public void setReuseAddress(boolean reuse) throws SocketException {
			this.wrappedSocket.setReuseAddress(reuse);
		}

		@Override
		public void setSSLParameters(SSLParameters sslp) {
			this.wrappedSocket.setSSLParameters(sslp);
		}

		@Override
		public synchronized void setSendBufferSize(int size)
				throws SocketException {
			this.wrappedSocket.setSendBufferSize(size);
		}

		@Override
		public void setSoLinger(boolean on, int timeout) throws SocketException {
			this.wrappedSocket.setSoLinger(on, timeout);
		}

		@Override
		public synchronized void setSoTimeout(int timeout)
				throws SocketException {
			this.wrappedSocket.setSoTimeout(timeout);
		}

		@Override
		public void setTcpNoDelay(boolean on) throws SocketException {
			this.wrappedSocket.setTcpNoDelay(on);
		}

		@Override
		public void setTrafficClass(int tc) throws SocketException {
			this.wrappedSocket.setTrafficClass(tc);
		}

		@Override
		public void setUseClientMode(boolean mode) {
			this.wrappedSocket.setUseClientMode(mode);
		}

		@Override
		public void setWantClientAuth(boolean want) {
			this.wrappedSocket.setWantClientAuth(want);
		}

		@Override
		public void shutdownInput() throws IOException {
			this.wrappedSocket.shutdownInput();
		}

		@Override
		public void shutdownOutput() throws IOException {
			this.wrappedSocket.shutdownOutput();
		}

		@Override
		public void startHandshake() throws IOException {
			// Starts the handshake on the wrapped socket, with the protocols and cipher suites
			// already set on it.
			this.wrappedSocket.startHandshake();
		}

		@Override
		public String toString() {
			// Shows the wrapped socket's description, so logs show the underlying connection
			// rather than the wrapper.
			return this.wrappedSocket.toString();
		}
		
	}

}
