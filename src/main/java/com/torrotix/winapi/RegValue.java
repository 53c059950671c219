/*
 * One registry value as RegUtil.values lists it: its name, its registry type and its raw data,
 * which RegUtil's decoders turn into Java values.
 */
package com.torrotix.winapi;

public class RegValue {
  private final String name;
  private final int type;
  private final byte[] data;

  public RegValue(String name, int type, byte[] data) {
    this.name = name;
    this.type = type;
    this.data = data;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public byte[] getData() {
    return data;
  }
}
