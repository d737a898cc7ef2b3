/*
 * Immutable record of one installed product: ids, folder, name, version and a locale string.
 * Instances come only from create, and EMPTY, with every field empty, is what the hive service
 * returns for a missing or incomplete entry.
 */
package com.company.product.installer.services.hive;

import java.util.Locale;

public class ProductMetadata {

    private String uuid;
    private String folder;
    private String installTypeUuid;
    private String name;
    private String version;
    private String locale;
    /**
     * Declared after the fields, and createEmpty needs no instance state, so it is safe to build
     * during static initialisation.
     */
    public static final ProductMetadata EMPTY = createEmpty();

    private static ProductMetadata createEmpty(){
        return ProductMetadata.create("", "", "", "", "", "");
    }

    public static ProductMetadata create(String uuid, String folder, String installTypeUuid, String name, String version, String locale){
        return new ProductMetadata(uuid, folder, installTypeUuid, name, version, locale);
    }

    private ProductMetadata(String uuid, String folder, String installTypeUuid, String name, String version, String locale){
        this.uuid = uuid;
        this.folder = folder;
        this.name = name;
        this.installTypeUuid = installTypeUuid;
        this.version = version;
        this.locale = locale;
    }

    public Locale getLocale() {
        // EMPTY's locale is "", so it yields null here.
        if(locale == null || locale.isEmpty()){
            return null;
        }

        // Expects language_COUNTRY: "en_US" splits into [en, US] and gives Locale("en", "US"); any
        // further parts are ignored, and a value with no underscore has no parts[1], so indexing
        // it throws.
        String[] parts = locale.split("_");
        return new Locale(parts[0], parts[1]);
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFolder() {
        return folder;
    }

    public String getInstallTypeUuid() {
        return installTypeUuid;
    }

    @Override
    public String toString() {
        return "ProductMetadata{" +
                "uuid='" + uuid + '\'' +
                ", folder='" + folder + '\'' +
                ", installTypeUuid='" + installTypeUuid + '\'' +
                ", name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", locale='" + locale + '\'' +
                '}';
    }
}
