/*
 * Abstract base for install scripts, holding the product, installer options, precondition list and
 * install types, with chaining Lombok accessors.
 */
package com.company.product.installer.services.config.dto;

import com.company.product.installer.services.config.dto.conditions.InstallCondition;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
@Accessors(chain = true)
@Data
public abstract class GenericInstallScript {
    private Product product;
    private InstallerOptions installerOptions;
    private List<? extends InstallCondition> preConditions;
    private List<InstallType> installTypes;

    /**
     * Linear scan that returns the first install type whose uuid equals the argument, or null when
     * none matches. installTypes must be set, and each element's uuid must be non-null.
     */
    public InstallType getInstallType(String installTypeUuid){
        for(InstallType is: installTypes){
            if(is.getUuid().equals(installTypeUuid)){
                return is;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Replaces the Lombok toString. It prints preConditions under the label
        // preConditionActions and joins installTypes with commas.
        return "GenericInstallScript{" +
                "\nproduct=" + product +
                ",\n installerOptions=" + installerOptions +
                ",\n preConditionActions=" + preConditions +
                ",\n installTypes=" + StringUtils.join(installTypes, ",") +
                '}';
    }
}
