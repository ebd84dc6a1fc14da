/*
 * Stand-in for the server program that runs on each PC, which can't be had here.
 * It answers the app's discovery requests by UDP on port 8888 and on multicast group 232.17.17.57, port 8989
 * (answered to group 232.17.17.56), and takes one command a connection on its TCP port. It prints what a real
 * PC would do and locks or shuts down nothing.
 *
 *   java stubs/PCServer.java <name> <IP> <MAC> <port> <username> <password> <appVersion>
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class PCServer {
    public static void main(String[] args) throws Exception {
        String username = args[4];
        String digest = digest(args[5]);
        int port = Integer.parseInt(args[3]);
        int appVersion = Integer.parseInt(args[6]);
        String request = "SSDISCOVERYREQUEST," + username + "," + digest;
        String response = "SSDISCOVERYRESPONSE," + args[0] + "," + args[1] + "," + args[2] + "," + port;

        DatagramSocket broadcast = new DatagramSocket(8888);
        new Thread(() -> discover(broadcast, request, response, null)).start();
        MulticastSocket multicast = new MulticastSocket(8989);
        multicast.joinGroup(InetAddress.getByName("232.17.17.57"));
        new Thread(() -> discover(multicast, request, response, new InetSocketAddress("232.17.17.56", 8989))).start();

        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println(args[0] + " answers on UDP 8888, multicast 232.17.17.57:8989 and TCP " + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    // command,time,appVersion,username,password,IP,MAC,isPro
                    String[] message = new DataInputStream(socket.getInputStream()).readUTF().split(",");
                    String answer;
                    if (!message[3].equals(username)) {
                        answer = "invalidUsername";
                    } else if (!message[4].equals(digest)) {
                        answer = "passIncorrect";
                    } else if (Integer.parseInt(message[2]) < appVersion) {
                        answer = "updateApp";
                    } else if (Integer.parseInt(message[2]) > appVersion) {
                        answer = "updateServer";
                    } else {
                        System.out.println("A real PC would " + message[0] + " now");
                        answer = "success";
                    }
                    new DataOutputStream(socket.getOutputStream()).writeUTF(answer);
                } catch (IOException e) {
                    System.out.println("Command connection: " + e);
                }
            }
        }
    }

    /* Answers each discovery request for this user to the given address, or to its sender */
    static void discover(DatagramSocket socket, String request, String response, SocketAddress to) {
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                socket.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength()).trim().equals(request)) {
                    byte[] data = response.getBytes();
                    socket.send(new DatagramPacket(data, data.length, to != null ? to : packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            System.out.println("Discovery: " + e);
        }
    }

    /* The app's password digest: the Base64 of the password's MD5 */
    static String digest(String password) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)));
    }
}
