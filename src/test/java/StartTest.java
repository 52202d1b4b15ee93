/*
 * Starts the MIDlet, checks the form has its three fields, presses Exit, then polls up to 5 s (100
 * × 50 ms) for the current MIDlet to change.
 */
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void showsTheFormAndExitEndsTheMIDlet() throws Exception {
        Form form = Phone.start();
        for (String label : new String[] {"To Landline Phone:", "Write Text:", "Secret PIN:"}) Phone.field(form, label);
        Phone.press("Exit");
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++) Thread.sleep(50);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
