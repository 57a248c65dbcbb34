/*
 * Collects column names in the order appended and returns them as an array, or null when nothing
 * was appended.
 */
package com.getbase.android.db.provider;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

class Projection {

  private List<String> projection = Lists.newLinkedList();

  void append(String... columns) {
    Collections.addAll(projection, columns);
  }

  String[] getProjection() {
    return !projection.isEmpty() ? projection.toArray(new String[projection.size()]) : null;
  }
}
