/*
 * Stand-in for the SMTP server: GreenMail on this machine, accepting every mail and printing it.
 */
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

public class SmtpStub {

    public static GreenMail start(int port) {
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        return greenMail;
    }

    /** Prints each mail as it arrives; never returns. */
    public static void printMails(GreenMail greenMail) throws Exception {
        for (int seen = 0; ; Thread.sleep(1000)) {
            MimeMessage[] messages = greenMail.getReceivedMessages();
            for (; seen < messages.length; seen++) {
                MimeMessage message = messages[seen];
                System.out.println("== mail to " + Arrays.toString(message.getAllRecipients()) + ", subject "
                        + message.getSubject() + ":\n" + message.getContent());
            }
        }
    }
}
