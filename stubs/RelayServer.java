/*
 * Stand-in for the relay server, which can't be had here. On TCP port 4588 it lists the user's PCs to the app's
 * discovery request and answers commands. Commands through the relay are the paid version's: this stand-in
 * always answers that the user has not paid.
 *
 *   java stubs/RelayServer.java <username> <password> [<name>,<IP>,<MAC>,<port> ...]
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class RelayServer {
    public static void main(String[] args) throws Exception {
        String username = args[0];
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(args[1].getBytes(StandardCharsets.UTF_8)));
        try (ServerSocket server = new ServerSocket(4588)) {
            System.out.println("Relay on TCP 4588 for " + username + ", " + (args.length - 2) + " PCs");
            while (true) {
                try (Socket socket = server.accept()) {
                    String[] message = new DataInputStream(socket.getInputStream()).readUTF().split(",");
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    if (message[0].equals("SSDISCOVERYREQUEST")) { // SSDISCOVERYREQUEST,username,password
                        if (!message[1].equals(username)) {
                            out.writeUTF("noPCsForUsername");
                        } else if (!message[2].equals(digest)) {
                            out.writeUTF("invalidPassword");
                        } else {
                            for (int i = 2; i < args.length; i++) {
                                out.writeUTF("SSDISCOVERYRESPONSE," + args[i]);
                            }
                            out.writeUTF("allPCsSent");
                        }
                    } else if (!message[3].equals(username)) { // command,time,appVersion,username,password,IP,MAC,isPro
                        out.writeUTF("invalidUsername");
                    } else if (!message[4].equals(digest)) {
                        out.writeUTF("passIncorrect");
                    } else {
                        out.writeUTF("externalConnectionNoPayment");
                    }
                } catch (IOException e) {
                    System.out.println("Connection: " + e);
                }
            }
        }
    }
}
