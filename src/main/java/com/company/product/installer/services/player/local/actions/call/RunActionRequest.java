/*
 * Mutable holder that bundles an install action with its step, source and target directories,
 * install target type and id, and the install script.
 */
package com.company.product.installer.services.player.local.actions.call;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallStep;
import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.player.dto.InstallTarget;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates getters, equals, hashCode and toString, and setters that return this, so a
 * request can be filled in one chained expression; any field left unset stays null.
 */
@Data
@Accessors(chain = true)
public class RunActionRequest {

    private InstallAction action;
    private InstallStep.STEP step;

    private String srcDir;
    private String targetDir;

    private InstallTarget.TYPE installTargetType;
    private String installTypeUuid;

    private InstallScript installScript;

}
