/*
 * Picks pseudo-random longs from a half-open range, also used for random delays.
 */
package b2b.util;

public class MyRandom{
  /**
   * The result lies in min to max-1; for example, dado(1, 6) yields 1 to 5.
   */
  public static long dado(long min,long max){
    return( (long) (Math.random() * (max - min)) + min );
  }
  public static long dado(long n){
    return( dado(1L, n) );
  }
  public static void RndDelay(long milis){
    Timer.delay( dado( milis ) );
  }
}
