/*
 * Fetches two tokens that requests to a deployed web module must carry, a module version and an
 * API version, and can splice them into an existing JSON request body. The module version is the
 * versionToken of a JSON endpoint. The API version is scraped with regular expressions from the
 * JavaScript the module serves. get keeps responses in a static per-URL cache that all instances
 * share, so later lookups of the same URL reuse the first response. updateVersionInfo resolves
 * both values before it edits the body, so a failed lookup stops it before any change.
 */
package nl.sellavik.apiModelling.clt;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.util.ObjectMapper;

import org.apache.http.client.utils.URIBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Responsibility of this File.
 *   - moduleVersion
 *        Collected from the module version URL of the deployed module.
 *   - apiVersion
 *        Collected from the called screenservices (java script), which contain this apiVersion.
 */
public class VersionInfoService {
    private HttpClient _client;
    public VersionInfoService(HttpClient client){
        this._client = client;
    }

    //GetVersionInfo
    public VersionInfo getVersionInfo(OutSystemsURL osUrl) {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setModuleVersion(getModuleVersion(osUrl));
        // Uses the path-based scan of the screen-service script, not the viewName route that
        // updateVersionInfo takes.
        versionInfo.setApiVersion(getApiVersion(osUrl));
        return versionInfo;
    }

    //regex the moduleVersion and apiVersion into the requestbody string
    public String updateVersionInfo(OutSystemsURL osUrl,String requestBody)
    {
        // Get the correct values
        String moduleVersion = getModuleVersion(osUrl);
        // This overload reads viewName from requestBody to find the view's script, and falls back
        // to the screen-service script when that route fails.
        String apiVersion = getApiVersion(osUrl,requestBody);
        if(apiVersion == null) throw new OutSystemsActionPackException("Please check the URL for this CLT Action. Unable to determine the correct viewName for the URL " + osUrl.toString());

        // regex the moduleVersion
        Pattern moduleVersionPattern = Pattern.compile("(\"moduleVersion\"\\s*:\\s*\")([^\"]*)(\")");
        Matcher moduleVersionMatcher = moduleVersionPattern.matcher(requestBody);
        if(moduleVersionMatcher.find()){
            // Groups 1 and 3 keep the key and quotes, so only the value changes, and only in the
            // first occurrence; quoteReplacement makes any $ or \ in the token literal. For
            // example, "moduleVersion": "old" with token abc becomes "moduleVersion": "abc".
            requestBody = moduleVersionMatcher.replaceFirst("$1" + Matcher.quoteReplacement(moduleVersion) + "$3");

            // regex the apiVersion
            Pattern apiVersionPattern = Pattern.compile("(\"apiVersion\"\\s*:\\s*\")([^\"]*)(\")");
            Matcher apiVersionMatcher = apiVersionPattern.matcher(requestBody);

            // The apiVersion field is searched for only after moduleVersion was found, so a body
            // missing both fails with the moduleVersion message.
            if(apiVersionMatcher.find()){
                requestBody = apiVersionMatcher.replaceFirst("$1" + Matcher.quoteReplacement(apiVersion) + "$3");
            }
            else{
                throw new OutSystemsActionPackException("Please check the URL for this CLT Action. Unable to determine the correct viewName for the URL " + osUrl.toString());
            }
        }
        else{
            throw new OutSystemsActionPackException("Unable to find moduleVersion in requestBody");
        }
        return requestBody;
    }

    private String getModuleVersion(OutSystemsURL osUrl){
        // Builds the module-version URL, fetches it through the cache, and expects a 200 reply
        // whose JSON holds a non-empty versionToken; each stage that fails raises its own message.
        OutSystemsURL moduleVersionOutSystemsUrl = osUrl.getModuleVersionOutSystemsUrl();

        String url = String.format("%s%s", moduleVersionOutSystemsUrl.getBaseUrl(), moduleVersionOutSystemsUrl.getPath());
        HttpResponse<String> moduleVersionResponse;

        try {
            moduleVersionResponse = get(url);
        }
        catch (Exception e) {
            // Sets the interrupt flag again before the checked exception is turned into an
            // unchecked one, so callers can still see the interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new OutSystemsActionPackException("Unable to collect module information");
        }

        if(moduleVersionResponse.statusCode() != 200)
        {
            throw new OutSystemsActionPackException("There is an issue collecting the version information. The module seems not deployed to this environment or the path is incorrect. URL: " + url + " Status code: " + moduleVersionResponse.statusCode());
        }

        ModuleVersionInfo moduleVersionInfo;
        try {
            moduleVersionInfo = ObjectMapper.getMapper().readValue(moduleVersionResponse.body(), ModuleVersionInfo.class);
        } catch (Exception e) {
            throw new OutSystemsActionPackException("There is an issue collecting the version information. Unable to parse module information");
        }

        String moduleVersion =  moduleVersionInfo.getVersionToken();

        if(moduleVersion == null || moduleVersion.isEmpty()) {
            throw new OutSystemsActionPackException("There is an issue collecting the version information. Unable to find ModuleVersion based on Path: " + osUrl.getPath() + " verify path is correct or hasn't changed");
        }
        return moduleVersion;
    }

    private boolean useCache = true;
    /**
     * The flag belongs to each instance, but the cache is static and shared by all of them;
     * entries are keyed by the exact URL string and are stored whatever their status code.
     */
    private static Cache<String, HttpResponse<String>> cache = new Cache<>();
    private HttpResponse<String> get(String url) throws URISyntaxException, IOException, InterruptedException {

        if(useCache && cache.get(url).isPresent())
        {
            System.out.println("size: " + cache.size() + " Cached value is used for " + url);
            return cache.get(url).get();
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(url))
                .GET()
                .build();
        HttpResponse<String> response = _client.send(request, HttpResponse.BodyHandlers.ofString());
        if(useCache)
        {
            cache.put(url, response);
        }
        return response;
    }


    //apiVersion via the view scripts, falling back to the screenservice script
    private String getApiVersion(OutSystemsURL osUrl,String body) {

        try {
            // Fetches the application's root page and takes the src of its first module-type
            // script tag; if there is none, first() returns null and the resulting exception leads
            // to the fallback below.
            String domBaseUrlContent = get(osUrl.getBaseUrlWithApplicationName()).body();
            try{
                Document document = Jsoup.parse(domBaseUrlContent);
                Element scriptElement = document.select("script[type='module']").first();
                String src = scriptElement.attr("src");
                String viewName = ObjectMapper.getMapper().readTree(body).get("viewName").asText();
                String srcContent = get(osUrl.getBaseUrlWithApplicationName() + "/" + src).body();
                // Finds the import for the screen named viewName inside the module script; its
                // file is then loaded from the /scripts/ folder.
                String fileName = extractImportStatement(srcContent,viewName);
                String viewscripts = get(osUrl.getBaseUrlWithApplicationName() + "/scripts/" + fileName).body();
                return extractActionKey(viewscripts,osUrl.getScreenservicePath());
            }
            catch(Exception e)
            {
                // Every exception on the view route ends up here, such as a missing viewName,
                // module tag or key. If the fallback finds no match, extractActionKey's unchecked
                // exception passes through the outer catch unchanged.
                OutSystemsURL screenServiceJsOutSystemsUrl = osUrl.getScreenServiceJsOutSystemsUrl();
                domBaseUrlContent = get(screenServiceJsOutSystemsUrl.toString()).body();
                return extractActionKey(domBaseUrlContent,osUrl.getScreenservicePath());
            }
        }        catch (URISyntaxException | IOException | InterruptedException e) {
            throw new OutSystemsActionPackException("Unable to retrieve the API version");
        }

    }
    //get the apiversion with the screenservice script
    private String getApiVersion(OutSystemsURL osUrl) {

        OutSystemsURL screenServiceJsOutSystemsUrl = osUrl.getScreenServiceJsOutSystemsUrl();
        String content = getJsContentAsString(screenServiceJsOutSystemsUrl);

        // take the part of the path starting at "screenservices"
        String path = osUrl.getPath();
        // Keeps the path from the screenservices segment onward; /App/screenservices/App/Home/Get
        // becomes screenservices/App/Home/Get. Without that segment, indexOf gives -1 and subList
        // throws.
        List<String> urlParts = Arrays.asList(path.split("/"));
        int index = urlParts.indexOf("screenservices");
        List<String> sublist = urlParts.subList(index, urlParts.size());
        String screensServicesUrlPath = String.join("/", sublist);

        // find all screenservice calls and its paths
        Matcher screenServiceMatcher = getScreenServiceMatcher(content);

        // Loop screenservice calls
        while (screenServiceMatcher.find()) {
            // The first controller.call whose captured path equals the trimmed URL path supplies
            // the API version.
            String screenservicesPath = screenServiceMatcher.group("screenservicesPath");
            if (screensServicesUrlPath.equals(screenservicesPath)) {
                return screenServiceMatcher.group("apiVersion");
            }
        }
        throw new OutSystemsActionPackException("Unable to find apiVersion based on Path " + path + " verify path is correct or hasn't changed");

    }


    public static String extractImportStatement(String input, String targetScreenName) {
        // With DOTALL, the lazy .*? reaches across lines to the nearest import after the matching
        // screenName, and the quoted name matches literally. For example, screenName: "Home", ...
        // return import("./Home.mvc.js") yields Home.mvc.js.
        String regex = "screenName:\\s*\"" + Pattern.quote(targetScreenName) + "\".*?return import\\(\"\\./([^\\\"]+)\"\\)";

        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null; // Return null if no match is found
    }

    public static String extractActionKey(String input, String actionPath) {
        // Returns the quoted string right after the quoted action path and a comma;
        // "screenservices/App/Home/Get", "k9" gives k9.
        String regex = "\"" + Pattern.quote(actionPath) + "\"\\s*,\\s*\"([^\"]+)\"";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return matcher.group(1);
        }

        throw new NullPointerException("Error finding " + actionPath +". Make sure it is deployed and available in this environment.");
    }

    private Matcher getScreenServiceMatcher(String content) {
        // Without DOTALL, each match stays on one line, and the greedy .* groups can stretch over
        // several quoted values on that line.
        String apiVersionRegex = "controller\\.call.*\\(\\\".*\\\",\\s\"(?<screenservicesPath>.*)\",\\s\\\"(?<apiVersion>.*)\\\"";
        Pattern screenServicePattern = Pattern.compile(apiVersionRegex);
        return screenServicePattern.matcher(content);
    }

    public String getJsContentAsString(OutSystemsURL osUrl) {
        return getRequestResponse(osUrl).body();
    }


    /**
     * Only JSON mapping errors are wrapped here; transport errors arrive already wrapped by
     * getRequestResponse.
     */
    public <T> T getJsContentAs(Class<T> type, OutSystemsURL osUrl) {
        try {
            return ObjectMapper.getMapper().readValue(getJsContentAsString(osUrl), type);
        } catch (JsonProcessingException e) {
            throw new OutSystemsActionPackException("Unable to map content to type. Type: " + type.getName());
        }
    }
    private HttpResponse<String> getRequestResponse(OutSystemsURL osUrl) {

        try {
            // setPath replaces any path already in the base URL; these requests skip the cache and
            // do not check the status code.
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(new URIBuilder(osUrl.getBaseUrl()).setPath(osUrl.getPath()).build())
                    .GET();

            return _client.send(requestBuilder.build(),
                    HttpResponse.BodyHandlers.ofString());

        } catch (IOException | InterruptedException | URISyntaxException e) {
            throw new OutSystemsActionPackException("Error during API request " + e);
        }
    }
}
