import java.util.function.Predicate;
import javax.microedition.lcdui.*;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Text2Fone in MicroEmulator's headless phone, driven as its user would. */
class Phone {
    static Text2Fone midlet;

    static Form start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "Text2Fone"});
        midlet = (Text2Fone) MIDletBridge.getCurrentMIDlet();
        // The form's title differs from the "Txt2Fone" result screens.
        return (Form) screen(d -> "Text2Fone".equals(d.getTitle()));
    }

    /** Waits for the screen that Display.setCurrent shows a moment after it is called. */
    static Displayable screen(Predicate<Displayable> expected) throws InterruptedException {
        // 100 tries of 50 ms each wait about 5 s before failing.
        for (int i = 0; i < 100; i++) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            // There is no current screen until the first setCurrent.
            if (current != null && expected.test(current)) return current;
            Thread.sleep(50);
        }
        throw new AssertionError("screen not shown; now: " + Display.getDisplay(midlet).getCurrent());
    }

    static TextField field(Form form, String label) {
        for (int i = 0; i < form.size(); i++)
            if (label.equals(form.get(i).getLabel())) return (TextField) form.get(i);
        throw new AssertionError("no field " + label);
    }

    static void type(Form form, String number, String text, String pin) {
        field(form, "To Landline Phone:").setString(number);
        field(form, "Write Text:").setString(text);
        field(form, "Secret PIN:").setString(pin);
    }

    /** The command of that label on the current screen, or null. */
    static Command command(String label) {
        // Only the commands of the screen now shown are searched.
        for (Object ui : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI().getCommandsUI())
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) return ((CommandUI) ui).getCommand();
        return null;
    }

    /** Fires the command of that label on the current screen to its listener, as its soft key would. */
    static void press(String label) {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        Command command = command(label);
        if (command == null) throw new AssertionError("no " + label + " on " + current.getTitle());
        // Passes the current screen as the source, as the listener would get it from a key press.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current);
    }

    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }
}
