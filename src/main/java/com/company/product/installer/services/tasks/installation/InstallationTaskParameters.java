/*
 * Immutable parameters for the installation task: the install target and the install script.
 * Lombok generates both getters and a constructor taking them in declared order.
 */
package com.company.product.installer.services.tasks.installation;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.task.TaskParameters;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class InstallationTaskParameters implements TaskParameters {

    private final InstallTarget installTarget;
    private final InstallScript installScript;
}
