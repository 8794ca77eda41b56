/*
 * A recursive-descent evaluator over a shared cursor pos, with one method per precedence level:
 * sum, then product, then unary sign, then power, then atom. Each level calls the next tighter one
 * for its operands. peek skips whitespace before every token, and expr rejects input that is left
 * over after the outermost sum.
 */
package jalvazo.com.math;

/**
 * Evaluates arithmetic expressions: numbers (with exponents), + - * / ^ (right-associative),
 * parentheses and unary signs. Anything unreadable throws NumberFormatException.
 */
public final class Calculator {

    private final String text;

    private int pos;

    private Calculator(String text) {
        this.text = text;
        this.pos = 0;
    }

    public static double expr(String text) {
        if (text == null) {
            throw new NumberFormatException("expression is null.");
        }

        Calculator calculator = new Calculator(text);
        double value = calculator.parseSum();
        // peek returns 0 at the end of the text, so any unread non-blank character makes the call
        // fail, for example the ')' in "1)".
        if (calculator.peek() != 0) {
            throw new NumberFormatException("cannot read: " + text);
        }

        return value;
    }

    private char peek() {
        while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
            this.pos++;
        }

        return this.pos < this.text.length() ? this.text.charAt(this.pos) : 0;
    }

    private boolean eat(char c) {
        if (this.peek() == c) {
            this.pos++;
            return true;
        }

        return false;
    }

    private double parseSum() {
        double value = this.parseProduct();
        while (true) {
            if (this.eat('+')) {
                value += this.parseProduct();
            } else if (this.eat('-')) {
                value -= this.parseProduct();
            } else {
                return value;
            }
        }
    }

    private double parseProduct() {
        double value = this.parseUnary();
        while (true) {
            if (this.eat('*')) {
                value *= this.parseUnary();
            } else if (this.eat('/')) {
                value /= this.parseUnary();
            } else {
                return value;
            }
        }
    }

    private double parseUnary() {
        if (this.eat('-')) {
            // A unary minus binds looser than ^, so -2^2 gives -(2^2) = -4.
            return -this.parseUnary();
        } else if (this.eat('+')) {
            return this.parseUnary();
        }

        return this.parsePower();
    }

    private double parsePower() {
        double base = this.parseAtom();
        if (this.eat('^')) {
            // The exponent is read by parseUnary, which reaches parsePower again. So 2^3^2 = 2^9 =
            // 512, and 2^-1 = 0.5.
            return Math.pow(base, this.parseUnary());
        }

        return base;
    }

    private double parseAtom() {
        if (this.eat('(')) {
            double value = this.parseSum();
            if (!this.eat(')')) {
                throw new NumberFormatException("missing ) in: " + this.text);
            }
            return value;
        }

        // Skips leading blanks so that start points at the first character of the number.
        this.peek();
        int start = this.pos;
        while (this.pos < this.text.length()) {
            char c = this.text.charAt(this.pos);
            // A sign is part of the number only right after e or E. So 1e-3 is read whole, while
            // 1-3 stops before the '-'.
            boolean sign = (c == '+' || c == '-') && this.pos > start
                    && Character.toLowerCase(this.text.charAt(this.pos - 1)) == 'e';
            if (!Character.isDigit(c) && c != '.' && c != 'e' && c != 'E' && !sign) {
                break;
            }
            this.pos++;
        }

        if (start == this.pos) {
            throw new NumberFormatException("number expected in: " + this.text);
        }

        // The scan accepts any mix of digits, dots and e, so text such as 1..2 reaches
        // Double.parseDouble and throws NumberFormatException there.
        return Double.parseDouble(this.text.substring(start, this.pos));
    }
}
