// Stand-in for the chat server that ChatClient is written for, which can't be had here.
// It answers just the lines the client sends and reads. Start: java stubs/ChatServer.java [max-users]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatServer
{
    private static final Map<String, PrintWriter> USERS = new LinkedHashMap<>();
    private static int maxUsers = Integer.MAX_VALUE;

    public static void main(String[] args) throws IOException
    {
        if (args.length > 0) {
            maxUsers = Integer.parseInt(args[0]);
        }
        ServerSocket serverSocket = new ServerSocket(5378, 50, InetAddress.getByName("127.0.0.1"));
        while (true) {
            Socket socket = serverSocket.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket)
    {
        String name = null;
        try (socket)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String line;
            while ((line = in.readLine()) != null) {
                String[] s = line.split(" ", 3);
                synchronized (USERS) {
                    if (name == null && line.startsWith("HELLO-FROM ")) {
                        String wanted = line.substring("HELLO-FROM ".length());
                        if (wanted.isEmpty()) {
                            out.println("BAD-RQST-BODY");
                        } else if (USERS.containsKey(wanted)) {
                            out.println("IN-USE");
                        } else if (USERS.size() >= maxUsers) {
                            out.println("BUSY");
                            return;
                        } else {
                            name = wanted;
                            USERS.put(name, out);
                            out.println("HELLO " + name);
                        }
                    } else if (name != null && line.equals("LIST")) {
                        out.println("LIST-OK " + String.join(",", USERS.keySet()));
                    } else if (name != null && s[0].equals("SEND") && s.length > 1) {
                        PrintWriter dest = USERS.get(s[1]);
                        if (s.length < 3 || s[2].isEmpty()) {
                            out.println("BAD-RQST-BODY");
                        } else if (dest == null) {
                            out.println("BAD-DEST-USER");
                        } else {
                            dest.println("DELIVERY " + name + " " + s[2]);
                            out.println("SEND-OK");
                        }
                    } else {
                        out.println("BAD-RQST-HDR");
                    }
                }
            }
        } catch (IOException e)
        {
            // the connection is gone: the user is logged out below
        } finally
        {
            synchronized (USERS) {
                if (name != null) {
                    USERS.remove(name);
                }
            }
        }
    }
}
