package com.company.product.installer.shell.windows.winapi;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.platform.win32.Winsvc;

/**
 * Service configuration structures missing from, or named differently in,
 * com.sun.jna.platform.win32.Winsvc. The ones passed to ChangeServiceConfig2 extend
 * Winsvc.ChangeServiceConfig2Info, which maps String fields to wide strings to match the W
 * function.
 */
public interface WINSVC
{
  /**
   * SERVICE_DELAYED_AUTO_START_INFO, info level 3 (SERVICE_CONFIG_DELAYED_AUTO_START_INFO).
   */
  @FieldOrder({"fDelayedAutostart"})
  public static class SERVICE_DELAYED_AUTO_START_INFO extends Winsvc.ChangeServiceConfig2Info
  {
    /**
     * BOOL: nonzero delays an automatic-start service until after the other auto-start services.
     */
    public int fDelayedAutostart;
  }

  /**
   * SERVICE_FAILURE_ACTIONSW, info level 2 (SERVICE_CONFIG_FAILURE_ACTIONS).
   */
  @FieldOrder({"dwResetPeriod", "lpRebootMsg", "lpCommand", "cActions", "lpsaActions"})
  public static class SERVICE_FAILURE_ACTIONS extends Winsvc.ChangeServiceConfig2Info
  {
    /**
     * Seconds without failure after which the failure count is reset to zero.
     */
    public int dwResetPeriod;
    /**
     * LPWSTR: null leaves the reboot message unchanged.
     */
    public String lpRebootMsg;
    /**
     * LPWSTR: null leaves the command unchanged.
     */
    public String lpCommand;
    /**
     * Number of elements at lpsaActions.
     */
    public int cActions;
    /**
     * SC_ACTION*: the first element of an array made with toArray(cActions).
     */
    public SC_ACTION.ByReference lpsaActions;
  }

  /**
   * SC_ACTION: one failure action.
   */
  @FieldOrder({"Type", "Delay"})
  public static class SC_ACTION extends Structure
  {
    /**
     * SC_ACTION_TYPE: 0 SC_ACTION_NONE, 1 SC_ACTION_RESTART, 2 SC_ACTION_REBOOT,
     * 3 SC_ACTION_RUN_COMMAND.
     */
    public int Type;
    /**
     * Milliseconds to wait before performing the action.
     */
    public int Delay;

    // Used as the type of lpsaActions, so that field is written as a pointer rather than inline.
    // Each SC_ACTION is two ints, or 8 bytes. Three actions from toArray(3) take 24 contiguous
    // bytes, and cActions must be 3.
    public static class ByReference extends SC_ACTION implements Structure.ByReference
    {
    }
  }
}
