/*
 * Turns a form with a landline number, a text message and a PIN into an HTTP GET request to an SMS
 * gateway, then shows the gateway's reply on a result screen. commandAction runs the checks on
 * SEND in order and shows an alert for the first one that fails. If all pass, it builds the query
 * string with encodeParam and passes it to showGatewayAnswer on a new thread. The result screen is
 * created on each send and then shared with the Report and Back commands. Report can only be
 * chosen from that screen, so it always finds a result screen built by an earlier send.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Text2Fone extends MIDlet implements  CommandListener
{
    
    /**
     * Set by the constructor and cleared after the first startApp, so a later startApp call only
     * shows the existing form and does not append duplicate fields.
     */
    private boolean firstTime;
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private TextField destField;
    private TextField msgField;
    private TextField pinField;
    /**
     * Replaced on every send. Each gateway answer or Report answer is appended to it, so text
     * builds up until the next send.
     */
    private Form resultScreen;
    
    Command sendCommand = new Command("SEND",Command.OK,1);
    Command backCommand = new Command("Back",Command.OK,1);
    Command reportCommand = new Command("Report",Command.OK,1);
    
    private Form mainForm;
    public Text2Fone()
    { firstTime = true;
    mainForm = new Form("Text2Fone");    }
    
    protected void startApp()
    {  if (firstTime)
    {
         mainForm.append("Text friends & family on their landline phone.");
        
        // A maximum of 11 characters, together with the length check in commandAction, means a
        // number passes only if it is exactly 11 characters long.
        destField = new TextField("To Landline Phone:", ""  ,  11,  TextField.PHONENUMBER );
        mainForm.append(destField);
        msgField = new TextField("Write Text:", "" , 160 , TextField.ANY );
        mainForm.append(msgField);
        pinField = new TextField("Secret PIN:", "" , 6 , TextField.PASSWORD );
        mainForm.append(pinField);
        mainForm.append("Copyright(c)www.sms-gateway.example");
         
        mainForm.addCommand( exitCommand );
        mainForm.addCommand( sendCommand );
        
        
        
        mainForm.setCommandListener( this );
        firstTime = false;
    }
    Display.getDisplay(this).setCurrent(mainForm);
    }
    
    
    
    protected void pauseApp()
    {
    }
    
    protected void destroyApp( boolean unconditional )
    {
    }
    public void commandAction( Command command, Displayable displayable )
    {
        if ( command == exitCommand )
        {destroyApp( false );
        notifyDestroyed();
        }  else if (command == sendCommand) {
                
            String number = destField.getString();
            boolean digits = true;
            // Remains true only if every character is a digit, which lets the later Long.parseLong
            // calls parse the string without error.
            for ( int i = 0; i < number.length(); i++ ) digits = digits && Character.isDigit( number.charAt(i) );
            // The length test comes first, so charAt(0) is never reached on an empty string.
            if ( number.length()<11 || number.charAt(0)!='0' || !digits )
            { //error
                // With no next screen given, the alert closes after 8000 ms and the display
                // returns to the form, keeping what was typed.
                Alert alert = new Alert("TEXT NOT SENT", "Invalid UK Landline phone number", null, null);
                alert.setTimeout(8000);
                Display.getDisplay(this).setCurrent(alert);
                
            } else if ( Long.parseLong(number)>2999999999L  )
            { //error
                Alert alert = new Alert("TEXT NOT SENT", "Out of range UK Landline phone number", null, null);
                alert.setTimeout(8000);
                Display.getDisplay(this).setCurrent(alert);}
            
            else if ( Long.parseLong(number)<1000000000L  )
            { //error
                Alert alert = new Alert("TEXT NOT SENT", "Out of range UK Landline phone number", null, null);
                alert.setTimeout(8000);
                Display.getDisplay(this).setCurrent(alert);}
            
            else if ( msgField.getString().length()<3 )
            { //error
                Alert alert = new Alert("TEXT NOT SENT", "Please check your Text message", null, null);
                alert.setTimeout(8000);
                Display.getDisplay(this).setCurrent(alert);}
            
            else if (  pinField.getString().length()<4  )
            { //error
                Alert alert = new Alert("TEXT NOT SENT", "Invalid PIN", null, null);
                alert.setTimeout(8000);
                Display.getDisplay(this).setCurrent(alert);}
            
            
            else{
                
                resultScreen = new Form("Txt2Fone");
                resultScreen.append("SENDING....\n");
                resultScreen.addCommand(exitCommand);
                
                resultScreen.setCommandListener(this);
                Display.getDisplay(this).setCurrent(resultScreen);
                // The number is added as it is, since only digits can reach this point. The URL is
                // built before the thread starts, so it uses the field values from the moment SEND
                // was pressed.
                final String url = "http://www.sms-gateway.example/text.asp?dest="+number+"&txt="+ encodeParam(msgField.getString())+"&pin="+encodeParam(pinField.getString());
                
                // Runs the blocking HTTP request on its own thread, so commandAction returns at
                // once and the SENDING screen can be shown.
                new Thread() { public void run() {
                try {
                    showGatewayAnswer(url);
                }catch( IOException ex )
                {
                    System.out.println( "IOException " + ex );	//log
                    ex.printStackTrace();
                }
                
                // Back and Report appear only after a reply or an error. Adding a command that a
                // screen already has does nothing, so repeated reports do not add duplicate
                // commands.
                resultScreen.addCommand(backCommand);
                resultScreen.addCommand(reportCommand);
                
                Display.getDisplay(Text2Fone.this).setCurrent(resultScreen);
                }}.start();
                
            }
        }
        else if (command == backCommand) {
            Display.getDisplay(this).setCurrent(mainForm);
            
        }else if (command == reportCommand)
        {
            
            
            // Asks the gateway for a report using only the PIN, and appends the answer to the same
            // result screen.
            final String url = "http://www.sms-gateway.example/textq.asp?pin="+encodeParam(pinField.getString());
            new Thread() { public void run() {
            try {
                
                showGatewayAnswer(url);
            }catch( IOException ex )
            {
                System.out.println( "IOException " + ex );	//log
                ex.printStackTrace();
            }
            resultScreen.addCommand(backCommand);
            resultScreen.addCommand(reportCommand);
            
            Display.getDisplay(Text2Fone.this).setCurrent(resultScreen);
            }}.start();
        }
        
        
    }
    
    /**
     * Builds a form-style URL encoding. Letters, digits and -_.* are kept, a space becomes +, and
     * every other character is written as %XX for each of its UTF-8 bytes. For example, & becomes
     * %26 and é (0xE9) becomes the bytes 0xC3 0xA9, which gives %C3%A9.
     */
    private static String encodeParam( String s )
    {
        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for ( int i = 0; i < s.length(); i++ )
        {
            char ch = s.charAt(i);
            if ( ( ch >= 'a' && ch <= 'z' ) || ( ch >= 'A' && ch <= 'Z' ) || ( ch >= '0' && ch <= '9' )
                    || ch == '-' || ch == '_' || ch == '.' || ch == '*' )
                out.append( ch );
            else if ( ch == ' ' )
                out.append( '+' );
            else
            {
                // the character's UTF-8 bytes
                int[] bytes = ch < 0x80 ? new int[] { ch } : ch < 0x800 ? new int[] { 0xC0 | ch >> 6, 0x80 | ch & 0x3F }
                        : new int[] { 0xE0 | ch >> 12, 0x80 | ch >> 6 & 0x3F, 0x80 | ch & 0x3F };
                for ( int j = 0; j < bytes.length; j++ )
                {
                    out.append( '%' );
                    // The high nibble gives the first hex digit and the low nibble the second. The
                    // masks keep each index between 0 and 15.
                    out.append( hex.charAt( ( bytes[j] >> 4 ) & 0xF ) );
                    out.append( hex.charAt( bytes[j] & 0xF ) );
                }
            }
        }
        return out.toString();
    }
    
    /**
     * Fills the screen held in resultScreen, so it must be called after a send has created that
     * screen.
     */
    void showGatewayAnswer( String url )throws IOException{
        
        HttpConnection c = null;
        InputStream   is = null;
        StringBuffer  b  = new StringBuffer();
        
        
        try {
            c = (HttpConnection)Connector.open( url );
            c.setRequestMethod( HttpConnection.GET );
            
            is = c.openDataInputStream();
            
            // Gives the Content-Length, or -1 when the server did not send one.
            long len = c.getLength();	//may return -1
            
            int ch;
            if ( len != -1 )
            {
                // read Content-Length chars from the stream
                for ( int i = 0; i < len; i++ )
                    if ( ( ch = is.read() ) != -1 )
                        b.append( (char)ch );
                    else
                        while ( ( ch = is.read() ) != -1 )
                            b.append( (char)ch );
            } else
            {
                // no Content-Length reported
                b.append( "HTTP ERROR!" );
            }
            
            is.close();
            
            // Only a body of exactly OK is shown as a success message. Any other body is shown to
            // the user exactly as received.
            if ( b.toString().equals("OK") )
                resultScreen.append( "\nMSG SUBMITTED \nThank you for using Txt2Fone\n" );
            else
                resultScreen.append( b.toString() );
            
        }catch( IOException ex )
        {
            resultScreen.append( "HTTP ERROR!" );
                      
        }finally
        {
            if ( is != null )	is.close();
            if ( c  != null )	c.close();
        }
    }
    
}
