package nl.sellavik.apiModelling.clt;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * URL of a deployed module's action, such as https://host/App/screenservices/App/Flow/Screen/Action,
 * with the URLs derived from it: the module-version info and the screen's script.
 */
@Getter
public class OutSystemsURL {
    private final String baseUrl;
    private final String path;
    private final String applicationName;

    public OutSystemsURL(String url) {
        URI uri = URI.create(url);
        this.baseUrl = uri.getScheme() + "://" + uri.getRawAuthority();
        this.path = uri.getRawPath();
        this.applicationName = path.split("/")[1];
    }

    public String getBaseUrlWithApplicationName() {
        return baseUrl + "/" + applicationName;
    }

    /** The path from "screenservices" on, e.g. "screenservices/App/Flow/Screen/Action". */
    public String getScreenservicePath() {
        int index = path.indexOf("screenservices/");
        if (index < 0) throw new OutSystemsActionPackException("No screenservices path in " + this);
        return path.substring(index);
    }

    public OutSystemsURL getModuleVersionOutSystemsUrl() {
        return new OutSystemsURL(getBaseUrlWithApplicationName() + "/moduleservices/moduleversioninfo");
    }

    /** The script of the screen that calls the service: scripts/Module.Flow.Screen.mvc.js. */
    public OutSystemsURL getScreenServiceJsOutSystemsUrl() {
        List<String> parts = Arrays.asList(getScreenservicePath().split("/"));
        if (parts.size() < 5) throw new OutSystemsActionPackException("Incomplete screenservices path in " + this);
        String script = String.join(".", parts.subList(1, 4)) + ".mvc.js";
        return new OutSystemsURL(getBaseUrlWithApplicationName() + "/scripts/" + script);
    }

    @Override
    public String toString() {
        return baseUrl + path;
    }
}
