/*
 * Integer fixed-point arithmetic where 64 stands for 1.0: rounding, conversion, and multiply and
 * divide that shed low bits to stay within 32 bits, plus an angle function built on a rational
 * arctangent. The static block derives PI and EPSILON through divide, and angle, approxSin and
 * State.computeAngle read them.
 */
package game;

// Fixed-point helpers with 6 fractional bits.
public final class FixedMath2 {

    /**
     * The static block sets 20096 / (6400 >> 6) = 200, which is 3.125 in this format.
     */
    public static final int PI;
    /**
     * Set to 1792 / 100 = 17, about 0.27.
     */
    private static int EPSILON;

    public static final int round(final int value) {
        // Adds half to the magnitude before shifting, so 96 (1.5) gives 2, -96 gives -2 and -64 gives -1.
        return (value < 0) ? -(-value + 32 >> 6) : value + 32 >> 6;
    }

    public static final int toFixed(final int value) {
        return value << 6;
    }

    /**
     * Whole operands multiply exactly; otherwise magnitudes are split into integer and fraction
     * parts and the partial products are summed, e.g. 96 (1.5) times 80 (1.25) gives 64 + 8 + 16 +
     * 32 = 120 (1.875).
     */
    private static int multiply(int lhs, int rhs) {
        if ((lhs & 0x3F) == 0x0) {
            return (lhs >> 6) * rhs;
        }
        if ((rhs & 0x3F) == 0x0) {
            return lhs * (rhs >> 6);
        }
        final int negative = ((lhs < 0) ? 1 : 0) ^ ((rhs < 0) ? 1 : 0);
        if (lhs < 0) {
            lhs = -lhs;
        }
        if (rhs < 0) {
            rhs = -rhs;
        }
        int shift = 6;
        int mask = 63;
        // drop precision until the partial products cannot overflow
        while (((lhs >= rhs) ? lhs : rhs) >= 1 << 31 - shift) {
            lhs >>= 1;
            rhs >>= 1;
            mask >>= 1;
            --shift;
        }
        final int product = (((lhs >> shift) * (rhs >> shift)) << shift) + (((lhs & mask) * (rhs & mask)) >> shift) + (((lhs & ~mask) * (rhs & mask)) >> shift) + (((lhs & mask) * (rhs & ~mask)) >> shift) << 6 - shift;
        return (negative != 0) ? (-product) : product;
    }

    /**
     * A divisor of 64 (1.0) returns the dividend and whole divisors use integer division, so a
     * zero divisor throws ArithmeticException; otherwise 64 / 96 gives (64 << 6) / 96 = 42, about
     * 0.656.
     */
    public static final int divide(int dividend, final int divisor) {
        if (divisor == 64) {
            return dividend;
        }
        if ((divisor & 0x3F) == 0x0) {
            return dividend / (divisor >> 6);
        }
        final int negative = ((dividend < 0) ? 1 : 0) ^ ((divisor < 0) ? 1 : 0);
        if (dividend < 0) {
            dividend = -dividend;
        }
        int shift = 6;
        int absDivisor;
        if (divisor < 0) {
            absDivisor = -divisor;
        } else {
            absDivisor = divisor;
        }
        // Halves both until dividend << shift fits in 31 bits; each halving loses a bit, which the
        // final << 6 - shift rescales for.
        while (((dividend > absDivisor) ? dividend : absDivisor) >= 1 << 31 - shift) {
            dividend >>= 1;
            absDivisor >>= 1;
            --shift;
        }
        final int quotient = (dividend << shift) / absDivisor << 6 - shift;
        return (negative != 0) ? (-quotient) : quotient;
    }

    // rational approximation of the arctangent of a fixed-point ratio
    private static int approxSin(final int value) {
        // Example: 64 (ratio 1.0) gives 64 / (64 + 17) = 50, about 0.78.
        if (Math.abs(value) <= 64) {
            return divide(value, 64 + multiply(FixedMath2.EPSILON, multiply(value, value)));
        }
        // Larger ratios take the small-ratio form of the reciprocal away from PI/2, with PI/2
        // taking the sign of value.
        final int result = divide(-value, multiply(value, value) + FixedMath2.EPSILON);
        return (value < -1) ? (result - FixedMath2.PI / 2) : (result + FixedMath2.PI / 2);
    }

    public static int angle(final int y, final int x) {
        // Both zero gives 0, and x == 0 gives PI/2 with the sign of y.
        if (y == 0 && x == 0) {
            return 0;
        }
        if (x > 0) {
            return approxSin(divide(y, x));
        }
        if (x < 0) {
            if (y < 0) {
                return -(FixedMath2.PI - approxSin(divide(y, x)));
            }
            return FixedMath2.PI - approxSin(divide(-y, x));
        } else {
            return (y < 0) ? -FixedMath2.PI / 2 : FixedMath2.PI / 2;
        }
    }

    static {
        PI = divide(20096, 6400);
        FixedMath2.EPSILON = divide(1792, 6400);
    }
}
