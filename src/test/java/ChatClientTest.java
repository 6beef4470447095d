import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;

// Runs the built ChatClient in its own processes against the stand-in server in stubs/.
public class ChatClientTest
{
    /**
     * java.home is the running JRE, so both children use the same Java as the test; the server is
     * launched straight from its source file.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private final List<Process> processes = new ArrayList<>();

    /**
     * Polls the port up to 101 times, 100 ms apart, then rethrows the last IOException; the probe
     * closes at once, so the stub sees end of input with no name and logs no one in.
     */
    private Process startServer(String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(JAVA, "stubs/ChatServer.java"));
        command.addAll(List.of(args));
        Process server = new ProcessBuilder(command).inheritIO().start();
        processes.add(server);
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("127.0.0.1", 5378)) {
                return server;
            } catch (IOException e) {
                if (tries == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    private class Client
    {
        final Process process;
        final PrintWriter in;
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();

        Client() throws IOException
        {
            // Merging stderr means error text also reaches the queue and can satisfy or be skipped
            // by expect().
            process = new ProcessBuilder(JAVA, "-cp", "target/classes", "ChatClient").redirectErrorStream(true).start();
            processes.add(process);
            in = new PrintWriter(process.getOutputStream(), true);
            // The thread ends when the client's output closes; the queue is unbounded, so lines
            // pile up until they are polled.
            new Thread(() -> process.inputReader().lines().forEach(out::add)).start();
        }

        // Types a line, then waits for the expected lines of output in order.
        void type(String line, String... expected) throws InterruptedException
        {
            in.println(line);
            expect(expected);
        }

        /**
         * One 5 s deadline covers all expected lines, and lines that don't match are thrown away.
         * For example, with the queue holding x, a, b, the call expect("a", "b") drops x and
         * matches a, then b. Once the deadline has passed, poll returns null on an empty queue and
         * the test fails.
         */
        void expect(String... expected) throws InterruptedException
        {
            long end = System.currentTimeMillis() + 5000;
            for (String want : expected) {
                String got;
                do {
                    got = out.poll(end - System.currentTimeMillis(), MILLISECONDS);
                    if (got == null) fail("no line \"" + want + "\"");
                } while (!got.equals(want));
            }
        }

        void exits() throws InterruptedException
        {
            assertTrue("the client did not exit", process.waitFor(5, SECONDS));
        }
    }

    private Client login(String name) throws Exception
    {
        Client client = new Client();
        client.type(name, "Successfully logged in as " + name + "!");
        return client;
    }

    /**
     * Waiting for each process lets the server free port 5378, so the next test's probe can't
     * reach an old server.
     */
    @After
    public void stopAll() throws InterruptedException
    {
        for (Process process : processes) {
            process.destroy();
            process.waitFor(5, SECONDS);
        }
    }

    @Test
    public void logsInRefusingBadAndTakenNames() throws Exception
    {
        startServer();
        Client alice = new Client();
        alice.type("al!ce", "Cannot log in as al!ce. That username contains disallowed characters.");
        // An empty name gets the server's raw BAD-RQST-BODY reply echoed back.
        alice.type("", "BAD-RQST-BODY");
        alice.type("alice", "Successfully logged in as alice!");
        Client other = new Client();
        other.type("alice", "Cannot log in as alice. That username is already in use.");
        // No output is awaited for !quit; exits() then checks that the process ends.
        other.type("!quit");
        other.exits();
    }

    @Test
    public void refusesLoginWhenServerIsFull() throws Exception
    {
        // A cap of one user, so bob is refused once alice holds the slot.
        startServer("1");
        login("alice");
        Client bob = new Client();
        bob.type("bob", "Cannot log in. The server is full!");
        bob.exits();
    }

    @Test
    public void listsOnlineUsers() throws Exception
    {
        startServer();
        Client alice = login("alice");
        login("bob");
        // The expected order follows the order of login, which the stub keeps in its
        // LinkedHashMap.
        alice.type("!who", "There are 2 online users:", "- alice", "- bob");
    }

    @Test
    public void sendsMessagesAndReportsErrors() throws Exception
    {
        startServer();
        Client alice = login("alice");
        Client bob = login("bob");
        alice.type("@bob hello there", "The message was sent successfully");
        bob.expect("From alice: hello there");
        alice.type("@carol hi", "The destination user does not exist");
        // Sending with a trailing space and sending with nothing after the name must both give the
        // same error.
        alice.type("@bob ", "Error: Unknown issue in previous message body.");
        alice.type("@bob", "Error: Unknown issue in previous message body.");
    }

    @Test
    public void rejectsUnknownCommandAndQuits() throws Exception
    {
        Process server = startServer();
        Client alice = login("alice");
        alice.type("hello", "Command doesn't exist");
        server.destroy();
        server.waitFor();
        // The 500 ms pause gives the client time to notice the closed connection. After that, less
        // than 500 ms of CPU over the next second means it isn't spinning; Optional.get throws if
        // the platform reports no CPU time.
        Thread.sleep(500);
        long cpu = alice.process.info().totalCpuDuration().get().toMillis();
        Thread.sleep(1000);
        assertTrue("the client is busy after the server closed", alice.process.info().totalCpuDuration().get().toMillis() - cpu < 500);
        // With the server gone, the client must still accept !quit and exit.
        alice.type("!quit");
        alice.exits();
    }
}
