/*
 * Keeps the mutable state of one test run: web applications under test, database clients, recent
 * API and query results, buffers, mocks, browser network data, downloads, cookies and reusable
 * authentication requests. It publishes itself as a Flow.Publisher, and most mutating methods end
 * with notifySubscribers, which hands this same instance to every subscriber's onNext. Subscribers
 * therefore see live state rather than a snapshot. Instances come only from the init factories,
 * and close empties most collections, closes database clients and signals onComplete.
 */
package josf.test;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.vertx.ext.sql.SQLClient;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Flow;

import javax.net.ssl.SSLContext;

import josf.action.Status;
import josf.action.web.BrowserNetwork;
import josf.action.web.WebAUT;
import josf.model.accessibility.AccessibilityReport;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.Cookie;
import josf.model.mock.MockTriggerResult;
import josf.model.testStep.WebBrowserFileDownload;
import josf.model.testStep.actionTypes.ApiStep;
import josf.model.testStep.actionTypes.QueryResult;
import josf.util.Logger;

import lombok.Getter;
import lombok.Setter;

public class TestContext implements Flow.Publisher<TestContext> {
  
  /**
   * Cap for apiResponses, fixed at 5 by the constructor. addApiResponse drops the oldest entry
   * once the cap is exceeded.
   */
  @Getter
  private int maxStoredApiResponses;
  @Getter
  private String id;
  @JsonIgnore
  private List<WebAUT> webAUTList;
  @Getter
  private List<AccessibilityReport> accessibilityReports;
  @Getter
  private HashMap<String, SQLClient> dbClients;
  @Getter
  private List<ApiStep> apiResponses;
  /**
   * Mocks with their hit counts. addMock registers a mock with zero hits, and triggerMock
   * increments the count or creates an entry with one hit.
   */
  private List<ActivatedMock> activeMocks;
  @Getter
  private List<QueryResult> queryResponses;
  @Getter
  private HashMap<String, Object> buffers;
  @Getter
  private TestPreferences preferences;
  @Getter
  private Status status;
  @Getter @Setter
  private String title;
  // to enable enhanced debugging
  @Getter @Setter
  private boolean isDebug;
  @Getter @Setter
  private boolean allowBrowserNetworkTracking;
  @Getter @Setter
  @JsonIgnore
  private SSLContext sslContext;
  // Files downloaded in browser during session
  @JsonIgnore
  private Map<String, WebBrowserFileDownload> downloadedFiles;
  @JsonIgnore
  private List<BrowserNetwork> browserNetworkList;
  @JsonIgnore
  private List<MockTriggerResult> mockTriggerResults;
  
  /**
   * Shared cookie store. getCookies converts its current cookies to the model Cookie type.
   */
  @Getter
  @JsonIgnore
  private CookieManager cookieManager;
  // Previously sent authentication requests, keyed by base url
  @JsonIgnore
  private HashMap<String, SendableRequest> reusableRequestAuthentication;
  @Getter @Setter
  private String projectId;
  
  
  
  
  
  /**
   * These subscribers receive onNext on every notifying mutation and onComplete on close.
   */
  @JsonIgnore
  private List<Flow.Subscriber<? super TestContext>> subscribers;
  private Logger logger = Logger.getLogger("Test context");
  
  /**
   * Every collection field starts empty and status starts at INFO. Until something is added, the
   * last-element getters throw instead of failing on a null list.
   */
  private TestContext(){
    this.id = UUID.randomUUID().toString();
    this.apiResponses = new ArrayList<>();
    this.activeMocks = new ArrayList<>();
    this.webAUTList = new ArrayList<>();
    this.dbClients = new HashMap<>();
    this.queryResponses = new ArrayList<>();
    this.buffers = new HashMap<>();
    this.status = Status.INFO;
    this.subscribers = new ArrayList<>();
    this.browserNetworkList = new ArrayList<>();
    this.accessibilityReports = new ArrayList<>();
    this.mockTriggerResults = new ArrayList<>();
    this.downloadedFiles = new HashMap<>();
    this.cookieManager = new CookieManager();
    this.reusableRequestAuthentication = new HashMap<>();
    this.maxStoredApiResponses = 5;
  }
  
  // To initiate a test with a subscriber
  public static TestContext init(Flow.Subscriber<TestContext> subscriber){
    TestContext ctx = new TestContext();
    ctx.subscribers.add(subscriber);
    return ctx;
  }
  /**
   * Starts with no subscribers; they can be added later with subscribe.
   */
  public static TestContext init(TestPreferences preferences){
    TestContext ctx = new TestContext();
    ctx.preferences = preferences;
    return ctx;
  }
  
  
  

  @JsonIgnore
  public void addBrowserNetwork(BrowserNetwork browserNetwork) {
    this.browserNetworkList.add(browserNetwork);
    this.notifySubscribers();
  }  
  
  @JsonIgnore
  public void addMockTriggerResult(MockTriggerResult result) {
    this.mockTriggerResults.add(result);
    this.notifySubscribers();
  }
  
  @JsonIgnore
  public void triggerMock(String mockId) {
    // Looks up the first mock with a matching id. An unknown id is registered on the spot with one
    // hit, so triggering before addMock still counts.
    Optional<ActivatedMock> optionalMock = this.activeMocks.stream().filter(mock -> mock.getMockId().equals(mockId)).findFirst();
    if(optionalMock.isPresent()) {
      optionalMock.get().addHit();
    } else {
      ActivatedMock mock = new ActivatedMock(mockId, 1);
      this.activeMocks.add(mock);
    }
    
    this.notifySubscribers();
  }
  
  @JsonIgnore
  public void addMock(String mockId) {
    // There is no duplicate check. Adding one id twice creates two entries, and triggerMock then
    // counts hits only on the first.
    ActivatedMock mock = new ActivatedMock(mockId, 0);
    this.activeMocks.add(mock);
    this.notifySubscribers();
  }
  
  // Also removes the mock from the browser network
  @JsonIgnore
  public void removeMock(String mockId) {
    // Removes every entry with this id, then removes the mock from the first web application only,
    // if one is registered.
    this.activeMocks.removeIf(mock -> mock.getMockId().equals(mockId));
    WebAUT webAUT = this.getWebAUT();
    if(webAUT != null) {
      webAUT.removeBrowserNetworkMock(mockId);
    }
    this.notifySubscribers();
  }
  
  @JsonIgnore
  public void updateFileDownloadState(WebBrowserFileDownload file) {
    if(file == null) {
      return;
    }
    // Merges progress into the entry already stored under the same id, so holders of that object
    // see the updates. A new id stores the given object itself.
    WebBrowserFileDownload present = this.downloadedFiles.get(file.getId());
    
    if(present != null) {
      present.setDone(file.isDone());
      present.setFilePath(file.getFilePath());
      present.setState(file.getState());
      present.setTotalBytes(file.getTotalBytes());
      present.setReceivedBytes(file.getReceivedBytes());
      // A null file name keeps the earlier name, while the other fields are copied
      // unconditionally.
      if(file.getFileName() != null) {
        present.setFileName(file.getFileName());
      }
    } else {
      present = file;
    }
    
    this.downloadedFiles.put(file.getId(), present);
    this.notifySubscribers();
  }
  
  @JsonIgnore
  public boolean hasRequestAuthentication(String baseUrl) {
    return this.reusableRequestAuthentication.containsKey(baseUrl);
  }
  
  /**
   * Throws instead of returning null when addPreviousRequest stored no request for this base url.
   */
  @JsonIgnore
  public SendableRequest getPreviousRequest(String baseUrl) throws ApplicationUnderTestException {
    if(this.hasRequestAuthentication(baseUrl)) {
      return this.reusableRequestAuthentication.get(baseUrl);
    } else {
      throw new ApplicationUnderTestException("There is no previously known authentication request on the domain " + baseUrl);
    }
  }
  
  @JsonIgnore
  public void addPreviousRequest(String baseUrl, SendableRequest request) {
    // Replaces any earlier request for the same base url and notifies no subscribers.
    this.reusableRequestAuthentication.put(baseUrl, request);
  }
  
  
  /*
   * Getters
   */

  public List<WebBrowserFileDownload> getDownloadedFiles() {
    // Returns a snapshot copy of the downloads in HashMap iteration order, not a live view.
    return Collections.unmodifiableList(new ArrayList<>(this.downloadedFiles.values()));
  }
  
  public List<ActivatedMock> getActiveMocks(){
    // Returns a read-only view backed by the live list, so later changes show through it. The list
    // getters below behave the same way.
    return Collections.unmodifiableList(activeMocks);
  }
  
  public List<BrowserNetwork> getBrowserNetworkList(){
    return Collections.unmodifiableList(browserNetworkList);
  }
  
  public List<MockTriggerResult> getMockTriggerResults() {
    return Collections.unmodifiableList(mockTriggerResults);
  }
  
  public List<WebAUT> getWebAUTList(){
    return Collections.unmodifiableList(webAUTList);
  }
  
  /**
   * Only the first registered web application is treated as the current one; returns null when
   * none is registered.
   */
  public WebAUT getWebAUT() {
    if(webAUTList.size() > 0) {
      return webAUTList.get(0);
    } else {
      return null;
    }
  }
  
  public SQLClient getSqlClient(String dbId) {
    return this.dbClients.get(dbId);
  }
  
  public List<Cookie> getCookies() {
    return this.cookieManager.getCookieStore().getCookies().stream()
      .map(Cookie::of)
      .toList();
  }
  
  @JsonIgnore
  public ApiStep getApiResponse() throws ApplicationUnderTestException {
    if(this.getApiResponses().size() == 0) {
      throw new ApplicationUnderTestException("No API response present");
    }
    int last = this.getApiResponses().size() - 1;
    return this.getApiResponses().get(last);
  }
  
  @JsonIgnore
  public AccessibilityReport getAccessibilityReport() throws ApplicationUnderTestException {
    if(this.getAccessibilityReports().size() == 0) {
      throw new ApplicationUnderTestException("No accessibility reports present");
    }
    int last = this.getAccessibilityReports().size() - 1;
    return this.getAccessibilityReports().get(last);
  }
  
  @JsonIgnore
  public QueryResult getQueryResponse() throws ApplicationUnderTestException {
    if(this.getQueryResponses().size() == 0) {
      throw new ApplicationUnderTestException("No query response present");
    }
    int last = this.getQueryResponses().size() - 1;
    return this.getQueryResponses().get(last);
  }
  
  public void addApiResponse(ApiStep apistep) {
    this.apiResponses.add(apistep);
    // Example: with the cap of 5, the sixth add makes the size 6, so index 0 (the oldest response)
    // is removed and five remain.
    if(this.apiResponses.size() > this.maxStoredApiResponses) {
      this.apiResponses.remove(0);
    }
    this.notifySubscribers();
  }
  
  public void addAccessibilityReport(AccessibilityReport report) {
    this.accessibilityReports.add(report);
    this.notifySubscribers();
  }
  
  public void addWebAut(WebAUT webAUT) {
    this.webAUTList.add(webAUT);
    this.notifySubscribers();
  }
  
  public void removeWebAut(WebAUT webAUT) {
    this.webAUTList.remove(webAUT);
    this.notifySubscribers();
  }
  
  
  /**
   * Replaces any value already stored under the same id.
   */
  public void addBuffer(String id, Object object) {
    this.buffers.put(id, object);
    this.notifySubscribers();
  }
  
  
  /**
   * Returns this for chaining and, unlike the add methods, notifies no subscribers.
   */
  public TestContext setPreferences(TestPreferences preferences) {
    this.preferences = preferences;
    return this;
  }
  
  
  
  
  // Subscribers
  private void notifySubscribers(){
    // Runs onNext on the calling thread, one subscriber after another, in subscription order.
    logger.trace(String.format("Notifying %d subscribers", subscribers.size()));
    for(Flow.Subscriber<? super TestContext> subscriber: this.subscribers){
      subscriber.onNext(this);
    }
  }
  
  @JsonIgnore
  public void close() {
    // Database clients are closed before their map is cleared. Cookies, reusable authentication
    // requests and the subscriber list are left as they are.
    this.getBuffers().clear();
    this.accessibilityReports.clear();
    this.apiResponses.clear();
    this.dbClients.forEach((id, client) -> {
      client.close();
    });
    this.dbClients.clear();
    this.downloadedFiles.clear();
    this.mockTriggerResults.clear();
    this.browserNetworkList.clear();
    this.activeMocks.clear();
    this.webAUTList.clear();
    // onComplete runs after the collections are emptied, so subscribers observe the cleared state.
    subscribers.forEach((subscriber) -> {
      subscriber.onComplete();
    });
  }


  @Override
  public void subscribe(Flow.Subscriber<? super TestContext> subscriber) {
    // Only registers the subscriber, which first hears from this context on the next notifying
    // change.
    this.subscribers.add(subscriber);
  }
}
