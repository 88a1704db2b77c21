import java.util.Random;

public final class MathUtil2 {
    private static final Random random = new Random();

    public static final int randomInt(int n) {
        if (n <= 0) return 0;
        return Math.abs(random.nextInt() % n);
    }

    /**
     * Interpolates from 5 to a as b goes from 0 to c.
     */
    public static final int scaleWithin(int a, int b, int c) {
        if (b >= c) return a;
        if (b <= 0) return 5;
        // Integer interpolation; with a=25, b=3 and c=4 it gives 5 + 20*3/4 = 20.
        return 5 + (a - 5) * b / c;
    }

    public static final int clamp(int a, int min, int max) {
        if (a < min) return min;
        if (a > max) return max;
        return a;
    }
}
