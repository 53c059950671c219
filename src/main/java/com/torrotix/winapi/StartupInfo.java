/*
 * Mutable bean with a getter and setter for each STARTUPINFO member. These are the desktop and
 * title strings, window position and size, the character-count sizes, the fill attribute, flags,
 * the show-window mode, and the three standard stream handles. Ints default to 0 and references to
 * null. Nothing here validates values or ties fields to flags, so callers must keep them
 * consistent.
 */
package com.torrotix.winapi;

/**
 * Corresponds to STARTUPINFO.
 */
public class StartupInfo {
  private String desktop;
  private String title;
  private int x;
  private int y;
  private int xSize;
  private int ySize;
  private int xCountChars;
  private int yCountChars;
  private int fillAttribute;
  /**
   * In the Windows structure, the flags say which other members are honoured, such as
   * STARTF_USESTDHANDLES for the standard handles. This class stores each value independently of
   * the flags.
   */
  private int flags;
  /**
   * A short, matching the structure's 16-bit show-window member.
   */
  private short showWindow;
  /**
   * Handles are kept only by reference. This bean never opens, checks or closes them, so their
   * lifetime stays with the caller.
   */
  private Handle stdInput;
  private Handle stdOutput;
  private Handle stdError;

  public String getDesktop() {
    return desktop;
  }

  public void setDesktop(String desktop) {
    this.desktop = desktop;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getX() {
    return x;
  }

  public void setX(int x) {
    this.x = x;
  }

  public int getY() {
    return y;
  }

  public void setY(int y) {
    this.y = y;
  }

  public int getXSize() {
    return xSize;
  }

  public void setXSize(int size) {
    // The parameter named size sets xSize; setYSize below works the same way for ySize.
    xSize = size;
  }

  public int getYSize() {
    return ySize;
  }

  public void setYSize(int size) {
    ySize = size;
  }

  public int getXCountChars() {
    return xCountChars;
  }

  public void setXCountChars(int countChars) {
    xCountChars = countChars;
  }

  public int getYCountChars() {
    return yCountChars;
  }

  public void setYCountChars(int countChars) {
    yCountChars = countChars;
  }

  public int getFillAttribute() {
    return fillAttribute;
  }

  public void setFillAttribute(int fillAttribute) {
    this.fillAttribute = fillAttribute;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public short getShowWindow() {
    return showWindow;
  }

  public void setShowWindow(short showWindow) {
    this.showWindow = showWindow;
  }

  public Handle getStdInput() {
    return stdInput;
  }

  public void setStdInput(Handle stdInput) {
    this.stdInput = stdInput;
  }

  public Handle getStdOutput() {
    return stdOutput;
  }

  public void setStdOutput(Handle stdOutput) {
    this.stdOutput = stdOutput;
  }

  public Handle getStdError() {
    return stdError;
  }

  public void setStdError(Handle stdError) {
    this.stdError = stdError;
  }
}
