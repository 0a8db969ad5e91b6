/*
 * Stand-in for the evaluation base module's anonymous-evaluator helper (the module is not
 * available here): makes the passwords of display version "1", random letters and digits of one
 * length, distinct within the list.
 */
package kd.hrmp.bes.business.domain.setanonevaluator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SetAnonEvaluatorHelper {

    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private SetAnonEvaluatorHelper() {
    }

    /** `number` passwords of `length` characters, no two alike. */
    public static List<String> getPeerCodeList(int length, int number) {
        if (length < 0 || number > Math.pow(SYMBOLS.length(), length)) {
            throw new IllegalArgumentException(number + " distinct passwords of length " + length + " can't be made");
        }
        Set<String> passwords = new LinkedHashSet<>();
        while (passwords.size() < number) {
            char[] password = new char[length];
            for (int i = 0; i < length; i++) {
                password[i] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
            }
            passwords.add(new String(password));
        }
        return new ArrayList<>(passwords);
    }
}
