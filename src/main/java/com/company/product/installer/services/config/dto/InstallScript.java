/*
 * Top-level installer script extending GenericInstallScript with system, port, auto-create,
 * call-home, custom option, master password and certificate sections. Lombok generates plain
 * getters and setters, while equals and hashCode compare only the fields declared here.
 * getInstallType looks up one install type from the inherited list by its uuid.
 */
package com.company.product.installer.services.config.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@SuppressWarnings("squid:S00107")
public class InstallScript extends GenericInstallScript {
   
   private System system;
   private Ports ports;
   private Autocreate autocreate;
   
   private CallHome callHome;
   
   private CustomOptions customOptions;
   
   private MasterPassword masterPassword;
   
   private TransporterCertificate transporterCertificate;
   
   private String installerActiveDcPath;
   
   // the only chained setter of this class
   public InstallScript setCallHome(CallHome callHome) {
      this.callHome = callHome;
      return this;
   }
   
   @Override
   public InstallType getInstallType(String installTypeUuid) {
      // A null uuid skips the search and yields null, the same as an unmatched uuid.
      if (installTypeUuid != null) {
         // Linear scan in list order, so if two types share a uuid the first one wins.
         for (InstallType itt : getInstallTypes()) {
            if (itt.getUuid().equals(installTypeUuid)) {
               return itt;
            }
         }
      }
      
      return null;
   }
   
   @Override
   public String toString() {
      // The superclass's own text is appended after the closing brace.
      return "InstallScript{" +
            "\nsystem=" + system +
            ",\n ports=" + ports +
            ",\n autocreate=" + autocreate +
            ",\n masterPassword=" + masterPassword +
            ",\n transporterCertificate=" + transporterCertificate +
            ",\n callHome=" + callHome +
            ",\n customOptions=" + customOptions +
            ",\n installerActiveDcPath=" + installerActiveDcPath +
            "} " + super.toString();
   }
}
