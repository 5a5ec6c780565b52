// Stand-in for the outside toolkit's password rules (com.zoho.toolkit.commons.password.generator.GeneratePasswordRules):
// the length of the password and the least number of lower case, upper case, digit and special characters in it.
package com.zoho.toolkit.commons.password.generator;

public final class GeneratePasswordRules {

    private final int length;
    private final int minNoOfLowerCase;
    private final int minNoOfUpperCase;
    private final int minNoOfDigits;
    private final int minNoOfSpecialCharacters;

    private GeneratePasswordRules(Builder builder) {
        this.minNoOfLowerCase = builder.minNoOfLowerCase;
        this.minNoOfUpperCase = builder.minNoOfUpperCase;
        this.minNoOfDigits = builder.minNoOfDigits;
        this.minNoOfSpecialCharacters = builder.minNoOfSpecialCharacters;
        int minimum = minNoOfLowerCase + minNoOfUpperCase + minNoOfDigits + minNoOfSpecialCharacters;
        this.length = Math.max(builder.length, minimum);
    }

    public static Builder builder() {
        return new Builder();
    }

    int getLength() {
        return length;
    }

    int getMinNoOfLowerCase() {
        return minNoOfLowerCase;
    }

    int getMinNoOfUpperCase() {
        return minNoOfUpperCase;
    }

    int getMinNoOfDigits() {
        return minNoOfDigits;
    }

    int getMinNoOfSpecialCharacters() {
        return minNoOfSpecialCharacters;
    }

    public static final class Builder {
        private int length = 12;
        private int minNoOfLowerCase;
        private int minNoOfUpperCase;
        private int minNoOfDigits;
        private int minNoOfSpecialCharacters;

        public Builder length(int length) {
            if (length <= 0) {
                throw new IllegalArgumentException("length must be positive: " + length);
            }
            this.length = length;
            return this;
        }

        public Builder minNoOfLowerCase(int count) {
            this.minNoOfLowerCase = checkCount(count);
            return this;
        }

        public Builder minNoOfUpperCase(int count) {
            this.minNoOfUpperCase = checkCount(count);
            return this;
        }

        public Builder minNoOfDigits(int count) {
            this.minNoOfDigits = checkCount(count);
            return this;
        }

        public Builder minNoOfSpecialCharacters(int count) {
            this.minNoOfSpecialCharacters = checkCount(count);
            return this;
        }

        public GeneratePasswordRules build() {
            return new GeneratePasswordRules(this);
        }

        private static int checkCount(int count) {
            if (count < 0) {
                throw new IllegalArgumentException("count must not be negative: " + count);
            }
            return count;
        }
    }
}
