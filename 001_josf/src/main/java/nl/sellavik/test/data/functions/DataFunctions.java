package nl.sellavik.test.data.functions;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.LocalDate;

/** The test-data functions that step data calls as ${name()}. */
public class DataFunctions {

    private static final SecureRandom RANDOM = new SecureRandom();

    @JosfFunction(name = "today", description = "Today's date as yyyy-MM-dd")
    public static String today() {
        return LocalDate.now().toString();
    }

    @JosfFunction(name = "random.finance.iban", description = "A random, valid Dutch IBAN")
    public static String randomIban() {
        String bank = "TEST";
        StringBuilder account = new StringBuilder();
        for (int i = 0; i < 10; i++) account.append(RANDOM.nextInt(10));
        // ISO 13616: the check digits make the number, with letters as 10..35 and "NL00" moved to
        // the end, equal 1 modulo 97.
        String digits = toDigits(bank + account + "NL00");
        int check = 98 - new BigInteger(digits).mod(BigInteger.valueOf(97)).intValue();
        return String.format("NL%02d%s%s", check, bank, account);
    }

    private static String toDigits(String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            digits.append(Character.isLetter(c) ? String.valueOf(c - 'A' + 10) : String.valueOf(c));
        }
        return digits.toString();
    }
}
