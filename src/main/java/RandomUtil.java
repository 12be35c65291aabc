/*
 * Static helpers that split a count into four fields, or return a random value from min to max
 * inclusive, or max when min >= max.
 */
import java.util.Random;

public class RandomUtil
{
  public static final int TIME_FIELD_COUNT = 4;
  public static final int[] UNIT_LIMITS = { 60, 60, 1000 };
  public static final Random random = new Random();

  public static void splitUnits(int[] result, long totalUnits)
  {
    if (result.length != TIME_FIELD_COUNT) {
      throw new IllegalArgumentException("数组长度必须为4位");
    }
    long remaining = totalUnits;

    // Example: 3723500 gives 500 after dividing by 1000, then 3 and 2 after dividing by 60 twice,
    // so the result is {1, 2, 3, 500}.
    for (int i = result.length - 1; i >= 1; i--) {
      long part = remaining % UNIT_LIMITS[(i - 1)];
      remaining /= UNIT_LIMITS[(i - 1)];
      result[i] = (int)part;
    }
    result[0] = (int)remaining;
  }

  public static int randomInRange(int min, int max)
  {
    if (min >= max) {
      return max;
    }

    int span = max - min + 1;
    return min + Math.abs(random.nextInt()) % span;
  }
}
