package com.company.product.installer.shell.windows.winapi;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA declaration of shell32.dll (Windows): IsUserAnAdmin, which com.sun.jna.platform.win32.Shell32
 * does not declare.
 */
public interface Shell32Custom extends StdCallLibrary
{
  /**
   * Loaded on first access. Off Windows, that access throws and later accesses fail as well.
   */
  Shell32Custom INSTANCE = Native.load("shell32", Shell32Custom.class, W32APIOptions.DEFAULT_OPTIONS);

  /**
   * True when the current user is a member of the Administrators group. For a non-elevated
   * process under UAC this returns false.
   */
  boolean IsUserAnAdmin();
}
