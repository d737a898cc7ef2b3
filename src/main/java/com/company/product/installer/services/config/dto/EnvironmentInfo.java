/*
 * Outcome of an environment check, built only through the two static factories because the one
 * constructor is private. A valid result has no title or message and never asks for confirmation;
 * an invalid one carries text for the user and says whether they may go on after confirming.
 * Equality ignores the inherited script fields, while toString includes them.
 */
package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class EnvironmentInfo extends GenericInstallScript{
    private boolean valid;
    private boolean canProceedWithConfirmation;

    private String title;
    private String message;

    public static EnvironmentInfo valid(){
        return new EnvironmentInfo(true, false, null, null);
    }

    /**
     * errorTitle and errorText are stored as title and message.
     */
    public static EnvironmentInfo invalid(boolean canProceedWithConfirmation, String errorTitle, String errorText){
        return new EnvironmentInfo(false, canProceedWithConfirmation, errorTitle, errorText);
    }

    private EnvironmentInfo(boolean valid, boolean canProceedWithConfirmation, String title, String message){
        this.valid = valid;
        this.canProceedWithConfirmation = canProceedWithConfirmation;
        this.title = title;
        this.message = message;
    }

}
