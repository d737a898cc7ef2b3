/*
 * Sends lifecycle requests to the local service's open API. run reports an upgrade or an uninstall
 * and returns the boolean the service answers. removeAgents asks the service to remove the chosen
 * kinds of agents and returns its text reply. Both methods build the same loopback URL from
 * Constants.URL_OPEN_API and the given port.
 */
package com.company.product.installer.custom.services.nakivo;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.custom.services.NotifyProductChangeInstallmentException;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.net.HttpUtils;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class NotifyProductChangedInstallment {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes. Used only by removeAgents, far longer than
     * the 15000 ms timeouts used by run.
     */
    private static final int REMOVE_AGENTS_READ_TIMEOUT = 30 * 60 * 1000;


    public boolean run(Integer port, boolean isUpgrade) throws NotifyProductChangeInstallmentException {
        try {
            String requestedType = "";
            // true selects NOTIFY_UPDATE and false selects NOTIFY_UNINSTALL; the same flag later
            // picks the error message.
            if (isUpgrade) {
                requestedType = "NOTIFY_UPDATE";
            } else {
                requestedType = "NOTIFY_UNINSTALL";
            }
            URL url = new URL(MessageFormat.format(Constants.URL_OPEN_API, Constants.LOCALHOST, port));
            String result = HttpUtils.sendRequestGetResponse(url, CollectionUtils.map("requestType", requestedType), 15000, 15000, false);

            // A null or empty reply raises the error for the current mode. Otherwise only a
            // trimmed, case-insensitive "true" returns true.
            if (StringUtils.isEmpty(result))
                throw new NotifyProductChangeInstallmentException(isUpgrade ? Lang.get("services.custom.notify.update.error1") : Lang.get("services.custom.notify.uninstall.error1"));
            return Boolean.parseBoolean(result.trim());
        } catch (NotifyProductChangeInstallmentException e) {
            throw e;
        } catch (Exception e) {
            throw new NotifyProductChangeInstallmentException(e);
        }
    }


    public String removeAgents(Integer port, boolean removePhysicalAgents, boolean removeHypervAgents) {
        // With both flags false, no request is sent.
        if (!removePhysicalAgents && !removeHypervAgents) {
            return "";
        }

        try {
            URL url = new URL(MessageFormat.format(Constants.URL_OPEN_API, Constants.LOCALHOST, port));
            Map<String, String> commands = CollectionUtils.map(
                    "requestType", "REMOVE_UNINSTALL_AGENTS",
                    "removePhysicalAgents", String.valueOf(removePhysicalAgents),
                    "removeHypervAgents", String.valueOf(removeHypervAgents)
            );
            // The first timeout is 15000 ms and the second is the thirty-minute constant.
            String agents = HttpUtils.sendRequestGetResponse(url, commands, 15 * 1000, REMOVE_AGENTS_READ_TIMEOUT, false);

            // Callers get an empty string when nothing was requested, when the reply is null and
            // when the request fails, so an empty result cannot tell these cases apart.
            return agents == null ? "" : agents.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
