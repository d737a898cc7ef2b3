package com.company.product.installer.services.hive;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.player.dto.InstallTarget;

/**
 * The record of installed products, one entry per product uuid.
 */
public interface InstallHiveService {

    /**
     * Returns ProductMetadata.EMPTY when the product is not installed.
     */
    ProductMetadata exists(String uuid) throws InstallHiveServiceException;

    void remove(String uuid) throws InstallHiveServiceException;

    void update(InstallTarget installTarget, InstallScript installScript, String installTypeUuid) throws InstallHiveServiceException;
}
