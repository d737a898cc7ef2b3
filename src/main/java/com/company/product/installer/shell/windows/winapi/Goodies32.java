package com.company.product.installer.shell.windows.winapi;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA declaration of goodies32.dll, the installer's own Windows helper library shipped in
 * native/win32 (found through jna.library.path, set in WindowsDefaults).
 */
public interface Goodies32 extends StdCallLibrary
{
  /**
   * If goodies32 is not on jna.library.path, the first access throws UnsatisfiedLinkError and
   * later ones throw NoClassDefFoundError.
   */
  Goodies32 INSTANCE = Native.load("goodies32", Goodies32.class, W32APIOptions.DEFAULT_OPTIONS);

  /**
   * Creates the .lnk file shortcutFile pointing to target. Returns 0 on success and an error code
   * otherwise.
   */
  int createShortcut(String target, String iconPath, int iconIndex, String workingDirectory, String arguments,
                     String shortcutFile, String description);
}
