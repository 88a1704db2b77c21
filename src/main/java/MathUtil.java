import java.util.Random;

public final class MathUtil {
   // 256 steps per turn, 32768 stands for 1.0; built on first use
   private static int[] SINE_TABLE;
   private static int seed;
   private static final Random random = new Random();

   // angle: 65536 is a full turn; the result is interpolated between table entries
   public static final int sine(int angle) {
      if (SINE_TABLE == null) {
         SINE_TABLE = new int[256];
         int sin = 0;
         int cos = 32768;

         int i;
         // Each step rotates (cos, sin) by 804/32768 radians, about a 256th of a turn. Entry 64 is
         // then set to exactly 32768 so drift does not carry into the mirrored half.
         for(i = 0; i < 64; ++i) {
            SINE_TABLE[i] = sin;
            cos -= sin * 804 >> 15;
            sin += cos * 804 >> 15;
         }

         SINE_TABLE[i++] = 32768;

         for(; i <= 128; ++i) {
            SINE_TABLE[i] = SINE_TABLE[64 - (i - 64)];
         }

         while(i < 256) {
            SINE_TABLE[i] = -SINE_TABLE[i - 128];
            ++i;
         }
      }

      // Angle 16384 gives index 64 and 32768. The low byte weights the next entry, and & 255 wraps
      // index 255 to 0.
      int fraction = angle & 255;
      int index = angle >> 8;
      int next = SINE_TABLE[index + 1 & 255];
      int current = SINE_TABLE[index & 255];
      int weighted = next * fraction;
      return (current * (256 - fraction) + weighted) >> 8;
   }

   public static final int cosine(int angle) {
      return sine(angle + 16384);
   }

   // linear congruential generator scaled to the range 0..bound
   public static final int nextRandom(int bound) {
      // seed starts at 0 and changes only here, so every run yields the same sequence. The result
      // lies in 0..bound-1 for bound up to 32767.
      seed = seed * 1103515245 + 12345;
      return bound * (seed >>> 15) >>> 17;
   }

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
