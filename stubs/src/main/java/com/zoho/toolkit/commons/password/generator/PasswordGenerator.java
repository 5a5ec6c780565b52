// Stand-in for the outside toolkit's password generator (com.zoho.toolkit.commons.password.generator.PasswordGenerator):
// a password of the rules' length holding at least the rules' number of each kind of character, the rest drawn from
// all kinds, shuffled. Its random source is the private field "random", which callers replace by reflection.
package com.zoho.toolkit.commons.password.generator;

import java.util.Random;

public final class PasswordGenerator {

    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final String SPECIAL = "!@#$%^&*()-_=+[]{}:;,.?";
    private static final String ALL = LOWER + UPPER + DIGITS + SPECIAL;

    private final GeneratePasswordRules rules;
    private Random random = new Random();

    private PasswordGenerator(GeneratePasswordRules rules) {
        this.rules = rules;
    }

    public static PasswordGenerator fromPasswordRules(GeneratePasswordRules rules) {
        if (rules == null) {
            throw new IllegalArgumentException("password rules are required");
        }
        return new PasswordGenerator(rules);
    }

    public char[] generatePassword() {
        char[] password = new char[rules.getLength()];
        int index = 0;
        index = fill(password, index, LOWER, rules.getMinNoOfLowerCase());
        index = fill(password, index, UPPER, rules.getMinNoOfUpperCase());
        index = fill(password, index, DIGITS, rules.getMinNoOfDigits());
        index = fill(password, index, SPECIAL, rules.getMinNoOfSpecialCharacters());
        fill(password, index, ALL, password.length - index);
        for (int i = password.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char swap = password[i];
            password[i] = password[j];
            password[j] = swap;
        }
        return password;
    }

    private int fill(char[] password, int from, String alphabet, int count) {
        for (int i = 0; i < count; i++) {
            password[from + i] = alphabet.charAt(random.nextInt(alphabet.length()));
        }
        return from + count;
    }
}
