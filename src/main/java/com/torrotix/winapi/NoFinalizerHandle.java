/*
 * Handle with an empty guardian hook, so nothing closes it on garbage collection.
 */
package com.torrotix.winapi;

class NoFinalizerHandle extends Handle {
  @Override
  void initFinalizerGuardian() {
  }
}
