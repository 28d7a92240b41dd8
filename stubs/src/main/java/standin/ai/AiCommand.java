/*
 * Stands in for an AI command-line client (writer.mode: command, or the command the exchange
 * helper tools/masthead-exchange.sh runs): reads the whole prompt from standard input, prints the
 * reply Replies writes from it on standard output and exits 0; a prompt it can't answer is told on
 * standard error with exit code 1.
 */
package standin.ai;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** The stand-in writer as a stdin/stdout command. */
public final class AiCommand {

    private AiCommand() {}

    public static void main(String[] args) throws IOException {
        String prompt = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            reply = Replies.answer(prompt);
        } catch (IllegalArgumentException | IllegalStateException unanswerable) {
            System.err.println("AI stand-in: " + unanswerable.getMessage());
            System.exit(1);
            return;
        }
        PrintStream out = new PrintStream(System.out, false, StandardCharsets.UTF_8);
        out.print(reply);
        out.flush();
    }
}
