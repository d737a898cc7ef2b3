package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.player.local.actions.call.RunActionRequest;

import java.io.IOException;

/**
 * One install script action; the request holds the action's settings and the folders it works on.
 */
public interface Action {

    /**
     * Each implementation casts the request's action to its own class, so the action's type must
     * match the implementation.
     */
    void run(RunActionRequest request) throws IOException;
}
