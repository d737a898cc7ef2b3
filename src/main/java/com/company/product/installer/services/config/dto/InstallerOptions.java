/*
 * Two installer switches, one allowing updates and one for a direct-connect mode, held with
 * chainable Lombok accessors.
 */
package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class InstallerOptions {
   
   private boolean allowUpdate;
   private boolean installerActiveDirectConnect;
   
   @Override
   public String toString() {
      return "InstallerOptions{\n" +
            "allowUpdate=" + allowUpdate +
            "installerActiveDirectConnect=" + installerActiveDirectConnect +
            '}';
   }
}
