/*
 * For each path pattern in the action, parses every matching JSON file under the target folder.
 * Values whose keys appear in the action's mappings are replaced with token values substituted by
 * the configuration service, and a file is rewritten only when something changed. run resolves the
 * files and visit walks each tree, reporting whether any replacement happened. A
 * ConfigurationServiceException from substitution is rethrown as IOException, which stops
 * processing of the remaining files.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.ConfigurationServiceException;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.actions.ReplaceJsonTokensInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReplaceJsonTokensAction implements Action {

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private Logger logger;

	@Override
	public void run(RunActionRequest request) throws IOException {
		ReplaceJsonTokensInstallAction action = (ReplaceJsonTokensInstallAction) request.getAction();
		String[] files = action.getFiles();
		Gson gson = SerializationUtils.getSharedGsonInstance();
		for (String file : files) {
			logger.info(Lang.get("services.player.action.replace.json.process.path", file));
			try {
				// Only the last path segment is a pattern; the folder part is taken literally,
				// relative to the target folder.
				File fullPath = new File(request.getTargetDir(), file);
				File dir = fullPath.getParentFile();
				String maskOrName = fullPath.getName();
				FileFilter fileFilter = WildcardFileFilter.builder().setWildcards(maskOrName).setIoCase(IOCase.INSENSITIVE).get();
				// listFiles returns null when dir is missing or not a folder; an empty match gives
				// an empty array and logs nothing.
				File[] filesResolved = dir.listFiles(fileFilter);
				if (filesResolved == null) {
					logger.warn(Lang.get("services.player.action.replace.json.process.empty"));
				} else {
					for (File f : filesResolved) {
						// Each file must hold a single JSON object at its root.
						JsonObject object = gson.fromJson(FileUtils.readFileToString(f, StandardCharsets.UTF_8), JsonObject.class);
						boolean changed = visit(object, action.getMappings(), request.getInstallScript());
						if (changed) {
							// Serialized with the shared Gson instance, so the output layout
							// follows that instance's settings, not the original file's.
							String result = gson.toJson(object);
							FileUtils.writeStringToFile(f, result, StandardCharsets.UTF_8);
						}
						logger.info(Lang.get("services.player.action.replace.json.process.success",changed));
					}
				}
			} catch (ConfigurationServiceException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Visit recursively json element by element to find out if any key matched with mappings
	 * if yes, replace the key's value with the substituted value of the token referenced by the mapping.
	 *
	 * @return true if a change was made, false otherwise
	 */
	private boolean visit(JsonElement element, Map<String, String> mappings, InstallScript installScript) throws ConfigurationServiceException {
		boolean replaced = false;
		if (element instanceof JsonObject) {
			for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
				// Keys are lower-cased before lookup, so mapping keys must be lower-case: the JSON
				// key "DbUrl" looks up "dburl".
				String entryKey = entry.getKey().toLowerCase();
				if (mappings.containsKey(entryKey)) {
					String token = mappings.get(entryKey);
					String value = configurationService.getSubstitutedValue(token, installScript, true);
					// The value becomes a string primitive whatever it was before, even a whole
					// object, and a matched entry is not descended into.
					entry.setValue(new JsonPrimitive(value));
					replaced = true;
				} else if (entry.getValue() instanceof JsonObject || entry.getValue() instanceof JsonArray) {
					boolean replacedNow = visit(entry.getValue(), mappings, installScript);
					if (replacedNow)
						replaced = true;
				}
			}
		} else if (element instanceof JsonArray) {
			// Inside arrays only nested objects and arrays are visited; primitive array items are
			// never replaced.
			for (JsonElement e : (JsonArray) element) {
				if (e instanceof JsonObject || e instanceof JsonArray) {
					boolean replacedNow = visit(e, mappings, installScript);
					if (replacedNow)
						replaced = true;
				}
			}
		}
		return replaced;
	}

}
