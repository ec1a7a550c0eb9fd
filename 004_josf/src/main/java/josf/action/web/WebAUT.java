package josf.action.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

import java.io.File;

/**
 * A browser session under test: ChromeDriver on the Chromium and chromedriver of settings
 * josf.chromium and josf.chromedriver, headless unless josf.headless is false.
 */
public class WebAUT {

	private final ChromeDriver driver;
	private final List<String> networkMocks = new ArrayList<>();

	public WebAUT() {
		ChromeOptions options = new ChromeOptions();
		options.setBinary(System.getProperty("josf.chromium", "/usr/bin/chromium"));
		if (Boolean.parseBoolean(System.getProperty("josf.headless", "true"))) {
			options.addArguments("--headless=new");
		}
		options.addArguments("--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync");
		ChromeDriverService service = new ChromeDriverService.Builder()
				.usingDriverExecutable(new File(System.getProperty("josf.chromedriver", "/usr/bin/chromedriver")))
				.usingAnyFreePort()
				// The locale decides how typed dates and times are read: en-US, as the form filler's data.
				.withEnvironment(Map.of("LANGUAGE", "en_US"))
				.build();
		this.driver = new ChromeDriver(service, options);
	}

	/** The context's browser, starting one and adding it to the context when there is none. */
	public static WebAUT forContext(TestContext ctx) throws ApplicationUnderTestException {
		if (ctx.getWebAUT() == null) {
			try {
				ctx.addWebAut(new WebAUT());
			} catch (WebDriverException e) {
				throw new ApplicationUnderTestException("Unable to start the browser: " + e.getMessage());
			}
		}
		return ctx.getWebAUT();
	}

	public ChromeDriver getWebDriver() {
		return driver;
	}

	public JavascriptExecutor getJavascriptExecutor() {
		return driver;
	}

	public void removeBrowserNetworkMock(String mockId) {
		networkMocks.remove(mockId);
	}

	public void quit() {
		driver.quit();
	}
}
