/*
 * Sets the install script's language from the lang option once LocaleService confirms it is
 * supported, or returns CODE_LANG_INVALID. Without the option the language is derived from the JVM
 * default locale. It returns null whenever no error occurs.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LocaleService;

import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetLangOptionHandler {

    @Autowired
    protected Logger logger;

    public Integer handle(InstallScript installScript, CommandLine line) {
        if (line.hasOption("lang")) {
            String value = line.getOptionValue("lang");
            if (!LocaleService.isSupportedLocale(value)) {
                System.err.println(Lang.get("services.console.invalid.lang"));
                return ExitCode.CODE_LANG_INVALID;
            }
            installScript.getSystem().setLang(value);
        } else {
            Locale locale = Locale.getDefault();
            // The default locale is formatted as language_country, e.g. en_US, matched to a
            // supported locale, and that match is written back in the same form.
            locale = LocaleService.findLocaleMatch(locale.getLanguage() + '_' + locale.getCountry());
            installScript.getSystem().setLang(locale.getLanguage() + '_' + locale.getCountry());
        }

        return null;
    }
}
