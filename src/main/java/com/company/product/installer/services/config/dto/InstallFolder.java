/*
 * Data holder for one folder the installer handles, with flags and name lists for what is skipped
 * on update and what is always included, plus an optional target folder; Lombok generates
 * accessors, and setters return the object so calls can be chained.
 */
package com.company.product.installer.services.config.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import static org.apache.commons.lang3.StringUtils.join;

@Data
@Accessors(chain = true)
public class InstallFolder {
   
   private String name;
   private boolean skipUpdate;
   private List<String> skipUpdateDirs;
   private List<String> skipUpdateFiles;
   private List<String> alwaysInclude;
   private String copyToFolder;
   
   @Override
   public String toString() {
      // Lists are comma-joined with commons-lang3 join, which returns null for a null list, so an
      // unset list prints as "null" rather than failing.
      return "InstallFolder{" +
            "\nname='" + name + '\'' +
            ",\n skipUpdate=" + skipUpdate +
            ",\n skipUpdateDirs=" + join(skipUpdateDirs, ",") +
            ",\n skipUpdateFiles=" + join(skipUpdateFiles, ",") +
            ",\n alwaysInclude=" + join(alwaysInclude, ",") +
            ",\n copyToFolder=" + copyToFolder +
            '}';
   }
   
}
