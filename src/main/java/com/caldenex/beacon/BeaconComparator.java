/*
 * Orders beacons by their estimated distance, nearest first, so a sort puts the closest beacon at
 * index zero; equal distances compare as 0.
 */
package com.caldenex.beacon;

import java.util.Comparator;

import org.altbeacon.beacon.Beacon;

public class BeaconComparator implements Comparator<Beacon> {

  @Override
  public int compare(Beacon lhs, Beacon rhs) {
    
    int result = 0;
    if (lhs.getDistance() > rhs.getDistance()) {
      
      result = 1;
    }
    else if (lhs.getDistance() < rhs.getDistance()) {
      
      result = -1;
    }
    
    return result;
  }

}
