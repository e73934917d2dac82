// Stand-in for the binding of the module's Go WireGuard engine: the two members VpnController calls.
package wg;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

public class Wg {

    /** A new Curve25519 key pair: base64 of the raw 32-byte private key, a comma, then the public key's. */
    public static String getPriAndPubKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        // Both encodings end with the 32 raw key bytes.
        byte[] pri = pair.getPrivate().getEncoded();
        byte[] pub = pair.getPublic().getEncoded();
        Base64.Encoder base64 = Base64.getEncoder();
        return base64.encodeToString(Arrays.copyOfRange(pri, pri.length - 32, pri.length)) + ","
                + base64.encodeToString(Arrays.copyOfRange(pub, pub.length - 32, pub.length));
    }

    /**
     * The first candidate "host[:port]" (port 80) that accepts a TCP connection, or "".
     * The other two arguments are the engine's own, unused here.
     */
    public static String getDomain(String content, String unused, boolean unusedFlag) {
        for (String candidate : content.split(",")) {
            String domain = candidate.trim();
            if (domain.isEmpty()) {
                continue;
            }
            int colon = domain.lastIndexOf(':');
            try (Socket socket = new Socket()) {
                String host = colon < 0 ? domain : domain.substring(0, colon);
                int port = colon < 0 ? 80 : Integer.parseInt(domain.substring(colon + 1));
                socket.connect(new InetSocketAddress(host, port), 2000);
                return domain;
            } catch (Exception e) {
                // unreachable: try the next
            }
        }
        return "";
    }
}
