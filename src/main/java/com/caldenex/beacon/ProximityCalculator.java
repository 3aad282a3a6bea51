/*
 * Maps a distance estimate to a proximity band: negative is unknown, up to 1.0 is immediate, up to
 * 3.0 is near, and above that is far. For example, 1.0 gives ProximityImmediate and 2.5 gives
 * ProximityNear.
 */
package com.caldenex.beacon;

public class ProximityCalculator {
  
  public final static int ProximityUnknown = 0;
  public final static int ProximityImmediate = 1;
  public final static int ProximityNear = 2;
  public final static int ProximityFar = 3;
  
  public static int getProximity(double distance) {
    
    int result = ProximityUnknown;
    // NaN fails every comparison here and ends as ProximityFar.
    if (distance < 0.0) {
      result = ProximityUnknown;
    } else if (distance <= 1.0) {
      result = ProximityImmediate;
    } else if (distance <= 3.0) {
      result = ProximityNear;
    } else {
      result = ProximityFar;
    }
    return result;
  }
}
