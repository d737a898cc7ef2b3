/*
 * Converts install actions between JSON and their concrete InstallAction subclasses for Gson.
 * Reading takes the object's "type" string, maps it to an InstallAction.TYPE constant, hands the
 * object to a per-type factory that pulls its fields out by hand, and then stamps the type onto
 * the result. Writing reverses the choice: the action's stored type selects the concrete class
 * that the shared Gson instance serializes. The two switches and the TYPE enum must be kept in
 * step, or one direction will reject a type the other accepts.
 */
package com.company.product.installer.services.config.adapter;

import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.config.dto.actions.InstallCertificateInstallAction;
import com.company.product.installer.services.config.dto.actions.InstallJavaTransporterInstallAction;
import com.company.product.installer.services.config.dto.actions.InstallMasterKeyInstallAction;
import com.company.product.installer.services.config.dto.actions.InstallPayloadInstallAction;
import com.company.product.installer.services.config.dto.actions.ReplaceJsonTokensInstallAction;
import com.company.product.installer.services.config.dto.actions.ReplaceTokensInstallAction;
import com.company.product.installer.services.config.dto.actions.RunCommandInstallAction;
import com.company.product.installer.services.config.dto.actions.SetFolderPermissionsInstallAction;
import com.company.product.installer.services.config.dto.actions.UpdateConfigurationInstallAction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class InstallActionAdapter implements JsonDeserializer<InstallAction>, JsonSerializer<InstallAction> {

    @Override
    public InstallAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        JsonElement typeAttr = object.get("type");
        // The "type" member is required; if it is absent, typeAttr is null and this throws
        // NullPointerException. The name must match a constant exactly, so "replaceTokens" selects
        // TYPE.replaceTokens, while "ReplaceTokens" makes valueOf throw IllegalArgumentException.
        InstallAction.TYPE type = InstallAction.TYPE.valueOf(typeAttr.getAsString());

        InstallAction action;

        switch (type) {
            case run: action = createRunCommandAction(object); break;
            case replaceTokens: action = createReplaceTokensAction(object); break;
            case replaceJsonTokens: action = createReplaceJsonTokensAction(object); break;
            case installCertificate: action = createInstallCertificateAction(object); break;
            case installMasterKey: action = createInstallMasterKeyAction(object); break;
            case setFolderPermissions: action = createSetFolderPermissionsAction(object); break;
            case updateConfiguration: action = createUpdateConfigAction(object); break;
            case installPayload: action =createInstallPayloadAction(object); break;
            case installJavaTransporter: action = createInstallJavaTransporterAction(object); break;
            // Reached only by TYPE constants with no case above.
            default: throw new FeatureNotSupportedException("install action is not supported: "+type);
        }
        if (action != null) {
            // The factories do not set the type themselves, so it is set here; serialize switches
            // on getType(), and a null type would fail there with NullPointerException.
            action.setType(type);
        }
        return action;
    }

    @Override
    public JsonElement serialize(InstallAction src, Type typeOfSrc, JsonSerializationContext context) {
        Gson gson = SerializationUtils.getSharedGsonInstance();
        Class<? extends InstallAction> clazz;
        switch (src.getType()) {
            case run: clazz = RunCommandInstallAction.class; break;
            case replaceTokens: clazz = ReplaceTokensInstallAction.class; break;
            case replaceJsonTokens: clazz = ReplaceJsonTokensInstallAction.class; break;
            case installCertificate: clazz = InstallCertificateInstallAction.class; break;
            case installMasterKey: clazz = InstallMasterKeyInstallAction.class; break;
            case setFolderPermissions: clazz = SetFolderPermissionsInstallAction.class; break;
            case updateConfiguration: clazz = UpdateConfigurationInstallAction.class; break;
            case installPayload: clazz = InstallPayloadInstallAction.class; break;
            case installJavaTransporter: clazz = InstallJavaTransporterInstallAction.class; break;
            default: throw new FeatureNotSupportedException("install action is not supported: "+src.getType());
        }
        // Passing the concrete class rather than the declared InstallAction type makes Gson write
        // the subclass's own fields.
        return gson.toJsonTree(src, clazz);
    }

    /**
     * "files" and "mappings" are required; a missing key throws NullPointerException, and a
     * non-string element throws from getAsString.
     */
    private InstallAction createReplaceJsonTokensAction(JsonObject object) {
        JsonArray filesRaw = object.get("files").getAsJsonArray();
        String[] files = new String[filesRaw.size()];
        for (int i = 0; i < filesRaw.size(); i++) {
            files[i] = filesRaw.get(i).getAsString();
        }

        JsonObject mappingsRaw = object.get("mappings").getAsJsonObject();
        Map<String,String> mappings = new HashMap<>(mappingsRaw.size());
        for (Map.Entry<String, JsonElement> entry: mappingsRaw.entrySet()) {
            // Mapping keys are lowercased, so keys that differ only in case collapse into one and
            // the later one wins: {"Host":"a","HOST":"b"} gives host→b.
            mappings.put(entry.getKey().toLowerCase(), entry.getValue().getAsString());
        }

        return new ReplaceJsonTokensInstallAction()
                .setFiles(files)
                .setMappings(mappings);
    }

    /**
     * "files" is required and must hold strings; an empty array gives an empty array.
     */
    private InstallAction createReplaceTokensAction(JsonObject object) {
        JsonArray filesRaw = object.get("files").getAsJsonArray();
        String[] files = new String[filesRaw.size()];
        for (int i = 0; i < filesRaw.size(); i++) {
            files[i] = filesRaw.get(i).getAsString();
        }

        return new ReplaceTokensInstallAction().setFiles(files);
    }

    /**
     * "executable" and "arguments" are required strings, and arguments come as one string rather
     * than a list. The other fields are optional: without "useLocalExecutable" it is false,
     * without "workDir" it is null.
     */
    private InstallAction createRunCommandAction(JsonObject object) {
        JsonElement successOnElement = object.get("successOn");
        JsonArray successOnRaw = successOnElement == null ? null : successOnElement.getAsJsonArray();
        Integer[] successOn = null;
        // An absent or empty "successOn" leaves successOn null, so [] and a missing key mean the
        // same thing; "successOn":[0,3010] becomes Integer[]{0,3010}.
        if (successOnRaw != null && successOnRaw.size() != 0) {
            successOn = new Integer[successOnRaw.size()];
            for (int i = 0; i < successOnRaw.size(); i++) {
                successOn[i] = successOnRaw.get(i).getAsInt();
            }
        }

        JsonElement useLocalExecutable = object.get("useLocalExecutable");
        JsonElement workDir = object.get("workDir");

        return new RunCommandInstallAction()
                .setExecutable(object.get("executable").getAsString())
                .setArguments(object.get("arguments").getAsString())
                .setUseLocalExecutable(useLocalExecutable != null && useLocalExecutable.getAsBoolean())
                .setWorkDir(workDir == null ? null : workDir.getAsString())
                .setSuccessOn(successOn);
    }

    /**
     * Both "toDir" and "fileName" are required strings.
     */
    private InstallAction createInstallCertificateAction(JsonObject object) {
        return new InstallCertificateInstallAction()
                .setToDir(object.get("toDir").getAsString())
                .setFileName(object.get("fileName").getAsString());
    }

    private InstallAction createInstallMasterKeyAction(JsonObject object) {
        return new InstallMasterKeyInstallAction()
                .setToDir(object.get("toDir").getAsString())
                .setFileName(object.get("fileName").getAsString());
    }

    private InstallAction createSetFolderPermissionsAction(JsonObject object) {

        // "level" must spell a LEVEL constant exactly, or valueOf throws IllegalArgumentException.
        SetFolderPermissionsInstallAction.LEVEL level = Enum.valueOf(SetFolderPermissionsInstallAction.LEVEL.class, object.get("level").getAsString());

        return new SetFolderPermissionsInstallAction()
                .setToDir(object.get("toDir").getAsString())
                .setLevel(level);
    }

    /**
     * Both "files" and "keys" are required arrays of strings, and their lengths need not match.
     */
    private InstallAction createUpdateConfigAction(JsonObject object) {
        JsonArray filesRaw = object.get("files").getAsJsonArray();
        String[] files = new String[filesRaw.size()];
        for (int i = 0; i < filesRaw.size(); i++) {
            files[i] = filesRaw.get(i).getAsString();
        }

        JsonArray keysRaw = object.get("keys").getAsJsonArray();
        String[] keys = new String[keysRaw.size()];
        for (int i = 0; i < keysRaw.size(); i++) {
            keys[i] = keysRaw.get(i).getAsString();
        }

        return new UpdateConfigurationInstallAction()
                .setFiles(files)
                .setKeys(keys);
    }

    /**
     * Same required "toDir" and "fileName" as the certificate and master key actions.
     */
    private InstallAction createInstallPayloadAction(JsonObject object) {
        return new InstallPayloadInstallAction()
                .setToDir(object.get("toDir").getAsString())
                .setFileName(object.get("fileName").getAsString());
    }

    /**
     * Needs "fromDir" in place of "fileName"; both directories are required strings.
     */
    private InstallAction createInstallJavaTransporterAction(JsonObject object) {
        return new InstallJavaTransporterInstallAction()
                .setToDir(object.get("toDir").getAsString())
                .setFromDir(object.get("fromDir").getAsString());
    }

}
