package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.util.Comparator;

/**
 * Compare two {@link CompareTableStatus} objects by last update then step.
 *
 */
public class CompareTableStatusComparator implements Comparator {

  /**
   * Compare two statuses
   * @return the comparison of the last update times; when those are equal, 1 if x has the
   *         greater step number, -1 if x has the smaller step number, otherwise 0
   */
  public int compareStatuses(CompareTableStatus x, CompareTableStatus y) {
    // Both statuses must have a last update time.
    int compare = x.getLastUpdateTime().compareTo(y.getLastUpdateTime());
    if (compare == 0) {
      // Equal step numbers return 0.
      compare = (x.getStepNumber() > y.getStepNumber() ? 1
          : (x.getStepNumber() < y.getStepNumber() ? -1 : 0));
    }
    return compare;
  }

  @Override
  public int compare(Object x, Object y) {
    return compareStatuses((CompareTableStatus)x, (CompareTableStatus)y);
  }
}
