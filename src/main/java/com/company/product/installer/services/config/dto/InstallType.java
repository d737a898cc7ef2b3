/*
 * Describes one installation variant, keyed by uuid: its services, folders, files, shortcuts,
 * registry entries, build ranges with no update, and the actions run per install or uninstall
 * step. Both action lookups find the step entry matching the requested step and return its
 * actions, falling back to an empty result when the list is unset or no entry matches.
 */
package com.company.product.installer.services.config.dto;

import com.company.product.dto.BuildRange;
import com.company.product.installer.services.config.dto.actions.InstallAction;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import static org.apache.commons.lang3.StringUtils.join;

@Data
@Accessors(chain = true)
public class InstallType {
   
   private String uuid;
   private List<Service> services;
   private List<InstallFolder> folders;
   private List<InstallFile> files;
   private List<Shortcut> shortcuts;
   private List<BuildRange> noUpdateFor;
   private List<InstallStep> installActions;
   private List<InstallStep> uninstallActions;
   private List<RegistryEntry> registry;
   
   /**
    * A null installActions list returns an immutable empty list; otherwise, for a list with two
    * entries for the same step, only the first entry's actions are returned. With no match,
    * InstallStep.EMPTY supplies the actions.
    */
   public List<? extends InstallAction> getInstallActions(InstallStep.STEP step) {
      if (installActions == null) {
         return Collections.emptyList();
      }
      return installActions
            .stream()
            .filter(it -> step.equals(it.getStep()))
            .findFirst()
            .orElse(InstallStep.EMPTY)
            .getActions();
   }
   
   /**
    * Same lookup as getInstallActions, but over uninstallActions, so install and uninstall steps
    * are kept apart.
    */
   public List<? extends InstallAction> getUninstallActions(InstallStep.STEP step) {
      if (uninstallActions == null) {
         return Collections.emptyList();
      }
      return uninstallActions
            .stream()
            .filter(it -> step.equals(it.getStep()))
            .findFirst()
            .orElse(InstallStep.EMPTY)
            .getActions();
   }
   
   @Override
   public String toString() {
      return "InstallType{" +
            "\nuuid='" + uuid + '\'' +
            ",\n services=" + join(services, ",") +
            ",\n folders=" + join(folders, ",") +
            ",\n files=" + join(files, ",") +
            ",\n shortcuts=" + join(shortcuts, ",") +
            ",\n noUpdateFor=" + join(noUpdateFor, ",") +
            ",\n installActions=" + join(installActions, ",") +
            ",\n uninstallActions=" + join(uninstallActions, ",") +
            ",\n registry=" + join(registry, ",") +
            '}';
   }
}
