/*
 * Posts receipt bodies to /print on a running WebService and compares the exact command list the
 * printer received. Each test also checks the answer lines. The tests cover fiscal, non-fiscal and
 * invoice receipts, a copy of the last receipt and rejected bodies.
 */
package com.melmeno.fiscalprinter.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintTest extends ServiceTestBase {

    /**
     * The blank line checks that empty lines are skipped. The payments 3 + 1.90 = 4.90 match the
     * sales 2 × 1.25 + 2.40.
     */
    private static final String ROWS = "P;101;Хляб;2;1.25;Б\n"
            + "\n"
            + "P;102;Мляко;1;2.40;Б\n"
            + "T;Благодарим!\n"
            + "S;=\n"
            + "M;1;В брой;3;1\n"
            + "M;2;Карта;1.90;1\n";

    /**
     * Expected before the rows of every receipt these tests print; the 46 dashes match the
     * separator width.
     */
    private static final String[] WARNING = {
            "-".repeat(46), "ВНИМАНИЕ!", "Тази бележка е разпечатана", "през НЕЛИЦЕНЗИРАН софтуер!", "-".repeat(46)};

    /**
     * List.remove drops only the first "90", so the comparisons see the receipt's own commands.
     */
    private String print(String body) throws Exception {
        String response = TestHost.http("/print", body);
        received.remove("90");
        return response;
    }

    /**
     * Gives "cmd text|" for each text, with a trailing bar so the result slots into a joined
     * string; for example lines("54", "a", "b") gives "54 a|54 b|".
     */
    private static String lines(String cmd, String... texts) {
        StringBuilder sb = new StringBuilder();
        for (String text : texts) {
            sb.append(cmd).append(' ').append(text).append('|');
        }
        return sb.toString();
    }

    @Test
    public void fiscalReceipt() throws Exception {
        String response = print("#*;2;Иван;DT000001-0001-0000001\n" + ROWS);

        assertAnswers(response, "ErrCode=0", "ResNREC=1", "ResNINV=0");
        // A quantity has three decimals after the price, as in "Б1.25*2.000". Payment types 1 and
        // 2 come out as P and N, and the "=" separator grows to 46 characters.
        assertEquals("102 1,1,Иван|74 W|144 Иван,DT000001-0001-0000001|"
                        + lines("54", WARNING)
                        + "49 101\nХляб\tБ1.25*2.000|49 102\nМляко\tБ2.40*1.000|"
                        + lines("54", "Благодарим!", "=".repeat(46))
                        + "53 В брой\n\tP+3.00|53 Карта\n\tN+1.90|57 \tИван\t\t\t\t\n|56|113",
                String.join("|", received));
    }

    @Test
    public void nonFiscalReceiptPrintsEveryRowAsComment() throws Exception {
        assertAnswers(print("#*;1;Иван;UNP\n" + ROWS), "ResNREC=1");

        assertEquals(Arrays.asList("102 1,1,Иван", "74 W", "38"), received.subList(0, 3));
        assertComments(received.subList(3, 8), WARNING);
        // A quantity line appears only for Хляб, where the quantity is 2, with total 2.50. Мляко
        // has quantity 1, so it gets none, giving 7 lines in all.
        assertComments(received.subList(8, 15),
                "101", "2.000 x 1.25", "Хляб 2.50", "102", "Мляко 2.40", "Благодарим!", "=".repeat(46));
        assertEquals(Arrays.asList("39", "113"), received.subList(15, received.size()));
    }

    /** Each command is a 42 comment line that starts, padding folded, with the given text. */
    private static void assertComments(List<String> commands, String... texts) {
        // Equal sizes are required so that an extra or a missing line fails.
        assertEquals(texts.length, commands.size());
        for (int i = 0; i < texts.length; i++) {
            String command = commands.get(i);
            // Trimming and folding runs of spaces makes the check ignore the column padding.
            assertTrue(command, command.startsWith("42 ")
                    && command.substring(3).trim().replaceAll(" +", " ").startsWith(texts[i]));
        }
    }

    @Test
    public void invoiceSetsItsNumberAndPrintsACopy() throws Exception {
        String response = print("#*;3;Иван;UNP;77;123456789;Фирма ООД;Петър;BG123456789;София;ул. Витоша 1\n"
                + "P;101;Хляб;1;2.50;Б\nM;1;В брой;2.50;1\n");

        assertAnswers(response, "ResNREC=1", "ResNINV=77");
        // The invoice number 77 is sent together with 78. The receipt ends with "109 1", the same
        // command /command?name=copybon sends.
        assertEquals("102 1,1,Иван|74 W|66|66 77,78|144 Иван,UNP,I|" + lines("54", WARNING)
                        + "49 101\nХляб\tБ2.50*1.000|53 В брой\n\tP+2.50|"
                        + "57 123456789\tИван\tФирма ООД\tПетър\tBG123456789\tСофия\nул. Витоша 1|56|113|66|109 1",
                String.join("|", received));
    }

    @Test
    public void copyOfTheLastReceipt() throws Exception {
        // "#@C" alone must send only the copy command.
        assertAnswers(print("#@C"), "ErrCode=0");
        assertEquals(Collections.singletonList("109 1"), received);
    }

    @Test
    public void errorsAnswer500WithTheMessage() throws Exception {
        // Each rejected body must give a 500 whose text holds the message.
        assertFails(print("hello"), "Непозната команда.");
        assertFails(print("#*;7;Иван;UNP\n"), "Непознат тип бон. От команда #*");
        assertFails(print("#*;2;Иван;UNP\nP;101;Хляб;1;2.50;Б\nD;10\n"), "Sorry. Not implemented yet.");
    }
}
