package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A registry value the install script writes on Windows, for example
 * {"root": "HKLM", "path": "SOFTWARE\\Company\\Product", "key": "Port", "value": "4443",
 * "type": "DWORD", "auto64bit": true}. RegistryKeyDefinition.create turns it into the form the
 * shell service uses.
 */
@Data
@Accessors(chain = true)
public class RegistryEntry {
   
   /**
    * Root key name: HKLM, HKCU, HKCR, HKU or HKCC, in any case.
    */
   private String root;
   /**
    * Key path below the root, with backslashes, for example SOFTWARE\Company\Product.
    */
   private String path;
   /**
    * Name of the value inside the key.
    */
   private String key;
   /**
    * The data as text; DWORD and QWORD values must parse as decimal numbers.
    */
   private String value;
   /**
    * Value type: STRING, EXPAND_STRING, MULTI_STRING, BINARY, DWORD or QWORD, in any case.
    */
   private String type;
   /**
    * When true, a SOFTWARE path is redirected under Wow6432Node on 64-bit Windows. Null counts as
    * false.
    */
   private Boolean auto64bit;
   
}
