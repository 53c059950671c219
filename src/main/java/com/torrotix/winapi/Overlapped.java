/*
 * Declares an empty public type with no fields, methods or state.
 */
package com.torrotix.winapi;

public class Overlapped {
}
