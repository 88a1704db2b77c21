import java.util.Random;

public final class MathUtil2 {
    private static final Random random = new Random();

    public static final int randomInt(int n) {
        if (n <= 0) return 0;
        return Math.abs(random.nextInt() % n);
    }

    /**
     * Interpolates from 5 to max as value goes from 0 to range.
     */
    public static final int scaleWithin(int max, int value, int range) {
        if (value >= range) return max;
        if (value <= 0) return 5;
        // Integer interpolation; with max=25, value=3 and range=4 it gives 5 + 20*3/4 = 20.
        return 5 + (max - 5) * value / range;
    }

    public static final int clamp(int a, int min, int max) {
        if (a < min) return min;
        if (a > max) return max;
        return a;
    }
}
