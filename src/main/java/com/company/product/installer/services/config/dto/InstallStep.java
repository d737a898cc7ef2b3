package com.company.product.installer.services.config.dto;

import com.company.product.installer.services.config.dto.actions.InstallAction;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The actions of one step of an install, update or uninstall.
 */
@Data
@Accessors(chain = true)
public class InstallStep {

    public enum STEP {
        start,
        service_stop,
        finish
    }

    /**
     * Stands for a step that the script does not list.
     */
    public static final InstallStep EMPTY = new InstallStep().setActions(Collections.emptyList());

    /**
     * EMPTY is one shared instance whose action list rejects changes, so its fields must never be
     * set.
     */
    private STEP step;
    private List<? extends InstallAction> actions;
}
