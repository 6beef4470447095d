/*
 * A console chat client that connects over TCP to a server on the local machine, logs in with a
 * username, then turns typed commands into text protocol lines. The constructor does all the work:
 * a login loop sends HELLO-FROM until the server answers HELLO or BUSY. After login, a background
 * thread runs listen to print server replies, while the main thread reads commands and writes LIST
 * or SEND lines. After login the constructor no longer reads the socket, so listen's own reader is
 * the only consumer. The process ends through System.exit in the finally block.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class ChatClient
{
    /**
     * Checked before each read in listen; listen also stops when the server closes the stream.
     */
    private static boolean STOP_PROGRAM = false;
    private static final String SERVER_HOST = "127.0.0.1";
    private static final int SERVER_PORT = 5378;
    final Socket clientSocket;
    final BufferedReader in;
    final PrintWriter out;
    final BufferedReader userInput;
    public ChatClient()
    {
        try 
        {
            clientSocket = new Socket(SERVER_HOST, SERVER_PORT);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            out = new PrintWriter(clientSocket.getOutputStream(), true);
            userInput = new BufferedReader(new InputStreamReader(System.in));
            /*
            Read from the user
            */
            System.out.println("Welcome to Chat Client. Enter you login:");
            String username;
            String response;
            
            
            // IN-USE and BAD-RQST-HDR print a message and ask again, and any other reply except
            // HELLO or BUSY also loops for a new username.
            while(true) 
            {
                username = userInput.readLine();
                // "!quit" exits before anything is sent to the server.
                if("!quit".equals(username))
                {
                    System.exit(0);
                } else if(containsSpecialCharacters(username)) {
                    System.out.println("Cannot log in as " + username + ". That username contains disallowed characters.");
                    continue;
                }
                // For "alice" this sends "HELLO-FROM alice".
                out.println("HELLO-FROM" + " " + username);
                response = in.readLine();
                System.out.println(response);

                if(response.startsWith("IN-USE")) 
                {
                    System.out.println("Cannot log in as " + username + ". That username is already in use.");
                } else if (response.startsWith("BAD-RQST-HDR")) 
                {
                    System.out.println("Error: Unknown issue in previous message header.");
                } else if (response.startsWith("HELLO") || response.startsWith("BUSY"))
                {
                    break;
                }
            }
            
            // BUSY also ends the login loop, so it is checked here before reporting success.
            if(response.startsWith("BUSY")) {
                System.out.println("Cannot log in. The server is full!");
                System.exit(0);
            }

            System.out.println("Successfully logged in as " + username + "!");
            // The listener starts only after login, so login replies go to the constructor's
            // reader and all later replies to listen.
            new Thread(() -> {
                listen(clientSocket);
            }).start();

            String msg;
            while (true) 
            {
                msg = userInput.readLine();
                if ("!who".equals(msg)) 
                {
                    System.out.println("Currently logged in users are:");
                    out.println("LIST");
                    
                } else if (msg.startsWith("@"))
                {
                    // "@bob hi there" splits into "@bob" and "hi there" and sends "SEND bob hi
                    // there"; a bare "@bob" sends "SEND bob " with an empty message.
                    String[] s = msg.split(" ", 2);
                    String dest = s[0].substring(1);
                    String message = s.length > 1 ? s[1] : "";
                    out.println("SEND" + " " + dest + " " + message);
                    
                } else if ("!quit".equals(msg)) 
                {
                    // Leaving the loop reaches the finally block, whose System.exit(0) also stops
                    // the listener thread.
                    break;
                }
                else 
                {
                    System.out.println("Command doesn't exist");
                }
            }

        }catch (IOException e) 
        {
            e.printStackTrace();
            // The finally block still calls System.exit(0), so the process ends before this
            // exception reaches main.
            throw new RuntimeException("Error connecting to the server.");
        } finally 
        {
            System.exit(0);
        }

    }
    /**
     * Prints one line per recognised reply prefix and silently ignores any other prefix.
     */
    private static void listen(Socket clientSocket) {
        try 
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            
            String responseFromServer;
            while(!STOP_PROGRAM) {
                responseFromServer = in.readLine();
                if (responseFromServer == null) {
                    break;
                }
                if(responseFromServer.startsWith("DELIVERY")) {
                    // The limit of 3 keeps spaces inside the message: "DELIVERY bob hi there"
                    // gives sender "bob" and message "hi there".
                    String[] s = responseFromServer.split(" ", 3);
                    String sender = s[1];
                    String message = s[2];
                    System.out.println("From " + sender + ": " + message);
                } else if (responseFromServer.startsWith("LIST-OK"))
                {
                    // "LIST-OK alice,bob" gives s[1] = "alice,bob", which splits into two users.
                    String[] s = responseFromServer.split(" ");
                    String clients = s[1];
                    String[] aClients = clients.split(",");
                    System.out.println("There are " + aClients.length + " online users:");
                    for (int i = 0; i < aClients.length; i++) {
                        System.out.println("- " + aClients[i]);
                    }
                    
                } else if (responseFromServer.startsWith("SEND-OK"))
                {
                    System.out.println("The message was sent successfully");
                } else if (responseFromServer.startsWith("BAD-DEST-USER"))
                {
                    System.out.println("The destination user does not exist");
                } else if (responseFromServer.startsWith("BAD-RQST-HDR")) 
                {
                    System.out.println("Error: Unknown issue in previous message header.");
                } else if (responseFromServer.startsWith("BAD-RQST-BODY"))
                {
                    System.out.println("Error: Unknown issue in previous message body.");
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args)
    {
        new ChatClient();
    }
    /**
     * Returns true as soon as any character is one of the eight listed; an empty string returns
     * false.
     */
    private static boolean containsSpecialCharacters(String str) 
    { 
        String specialCharacters = "!@#$%^&*";
        for (char c : str.toCharArray()) 
        {
            if (specialCharacters.contains(String.valueOf(c))) {
                return true;
            }
        }
        return false; 
    }
    
}
