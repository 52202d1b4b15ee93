/*
 * Drives the Text2Fone form through SEND, Report and Back against a local gateway process, then
 * checks through textq what that gateway stored. Setup launches stubs/SmsGateway.java on a free
 * port and waits until it listens. It then points the JVM's HTTP proxy at that port before the
 * MIDlet starts, so requests to the gateway host land locally. All tests share one form and one
 * gateway whose texts persist across tests, so each test uses its own PIN.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.*;
import org.junit.*;

/** SEND, Report and Back against the gateway stand-in in stubs/, reached through the JVM's proxy settings. */
public class GatewayTest {
    static Process gateway;
    static Form form;

    @BeforeClass
    public static void start() throws Exception {
        String port;
        // Port 0 lets the OS pick an unused port, and the socket closes again so the gateway can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = String.valueOf(free.getLocalPort());
        }
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmsGateway.java", port)
                .redirectErrorStream(true).start();
        // Blocks until the gateway prints its startup line, which it does only after
        // server.start().
        new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
        form = Phone.start();
    }

    @AfterClass
    public static void stop() {
        gateway.destroy();
    }

    @After
    public void showTheForm() {
        // Puts the form back so each test's first wait for it succeeds, even if the last test
        // ended on a result screen or alert.
        Display.getDisplay(Phone.midlet).setCurrent(form);
    }

    static String textq(String pin) throws Exception {
        try (InputStream in = new URL("http://www.sms-gateway.example/textq.asp?pin=" + pin).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Form send(String number, String text, String pin) throws Exception {
        Phone.screen(d -> d == form);
        Phone.type(form, number, text, pin);
        Phone.press("SEND");
        // Requiring Back skips the interim SENDING screen, which has the same title but no Back.
        return (Form) Phone.screen(d -> "Txt2Fone".equals(d.getTitle()) && Phone.command("Back") != null);
    }

    @Test
    public void sendSubmitsTheTextToTheGateway() throws Exception {
        Form result = send("01234567890", "Tea at 5 & cake", "1111");
        // Unless the MIDlet encodes the &, the gateway splits the query there and stores a shorter
        // text.
        assertEquals("01234567890: Tea at 5 & cake\n", textq("1111"));
        assertTrue(Phone.text(result).contains("MSG SUBMITTED"));
    }

    @Test
    public void eachMistakeShowsItsAlertAndSendsNothing() throws Exception {
        // Each row holds the number, text, PIN and expected alert.
        String[][] mistakes = {
            {"0123456789", "Hello", "5555", "Invalid UK Landline phone number"},
            {"0123456789#", "Hello", "5555", "Invalid UK Landline phone number"},
            {"11234567890", "Hello", "5555", "Invalid UK Landline phone number"},
            {"03000000000", "Hello", "5555", "Out of range UK Landline phone number"},
            {"00999999999", "Hello", "5555", "Out of range UK Landline phone number"},
            {"01234567890", "Hi", "5555", "Please check your Text message"},
            {"01234567890", "Hello", "555", "Invalid PIN"},
        };
        for (String[] mistake : mistakes) {
            Phone.screen(d -> d == form);
            Phone.type(form, mistake[0], mistake[1], mistake[2]);
            Phone.press("SEND");
            Alert alert = (Alert) Phone.screen(d -> d instanceof Alert);
            // The number names the failing row.
            assertEquals(mistake[0], mistake[3], alert.getString());
            Phone.press("OK");
        }
        // Neither PIN has stored texts, so no row reached the gateway.
        assertEquals("No texts for this PIN\n", textq("5555"));
        assertEquals("No texts for this PIN\n", textq("555"));
    }

    @Test
    public void reportListsTheTextsSentWithThatPin() throws Exception {
        send("01234567890", "First text", "2222");
        Phone.press("Back");
        Form result = send("02012345678", "Second text", "2222");
        Phone.press("Report");
        // Polls the result form's text rather than the current screen, since the listing is
        // expected on that same form.
        Phone.screen(d -> Phone.text(result).contains("01234567890: First text\n02012345678: Second text\n"));
    }

    @Test
    public void backKeepsWhatWasTyped() throws Exception {
        send("01234567890", "Keep me", "3333");
        Phone.press("Back");
        Phone.screen(d -> d == form);
        // Back must return the form with all three fields as typed.
        assertEquals("01234567890", Phone.field(form, "To Landline Phone:").getString());
        assertEquals("Keep me", Phone.field(form, "Write Text:").getString());
        assertEquals("3333", Phone.field(form, "Secret PIN:").getString());
    }

    @Test
    public void sendingShowsUntilTheGatewayHangsUp() throws Exception {
        // Kept so the finally can point later tests back at the gateway.
        String port = System.getProperty("http.proxyPort");
        // This socket accepts the request, answers nothing and closes after 2 s, within
        // Phone.screen's 5 s wait (100 × 50 ms).
        ServerSocket slow = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
        new Thread(() -> {
            try (ServerSocket server = slow; Socket request = server.accept()) {
                Thread.sleep(2000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        try {
            Phone.screen(d -> d == form);
            Phone.type(form, "01234567890", "Lost", "4444");
            Phone.press("SEND");
            assertEquals("SENDING....\n", Phone.text((Form) Phone.screen(d -> "Txt2Fone".equals(d.getTitle()))));
            Form result = (Form) Phone.screen(d -> Phone.command("Back") != null);
            assertTrue(Phone.text(result).contains("HTTP ERROR!"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
