/*
 * Points the context's browser downloads at a folder through the DevTools command
 * Browser.setDownloadBehavior, then starts a daemon thread that polls the folder every 200 ms. The
 * thread reports each download to the context as a WebBrowserFileDownload, first in progress while
 * a .crdownload file exists and then completed. It stops when the browser leaves the context's
 * browser list or when the thread is interrupted.
 */
package actions.files;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.web.WebAUT;
import josf.action.web.WebAction;
import josf.model.testStep.WebBrowserFileDownload;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;

@JosfAction(
		icon = "download",
		name = "Setup download path",
		actionId = "files-setup-download-path",
		description = "Sets the folder the browser downloads files to, and tracks the downloads in it.",
		extendedDescription = "Lets the browser of the test session download into the given folder and reports every "
				+ "download there to the test context, in progress until the file is complete, so that "
				+ "'Wait for download' can wait for them. Data: the folder; Object: not used.",
		category = "1. Common",
		actionPack = "File actions",
		version = 2)
public class SetupDownloadPath extends WebAction {

	private static final String PARTIAL_SUFFIX = ".crdownload";

	@Override
	public BaseAction execute() {
		try {
			// A relative path resolves against this process's working directory, so the browser
			// gets an absolute path.
			File folder = new File(getData().toString()).getAbsoluteFile();
			folder.mkdirs();
			WebAUT webAUT = WebAUT.forContext(getContext());
			webAUT.getWebDriver().executeCdpCommand("Browser.setDownloadBehavior",
					Map.of("behavior", "allow", "downloadPath", folder.getPath()));
			Thread watcher = new Thread(() -> watch(getContext(), webAUT, folder), "download-watcher");
			// As a daemon, a watcher that is still polling does not keep the JVM from exiting.
			watcher.setDaemon(true);
			watcher.start();
			setResult(Status.INFO, String.format("Downloads go to `%s`", folder.getPath()));
		} catch (ApplicationUnderTestException | RuntimeException e) {
			setResult(Status.ERROR, e.getMessage());
		}
		return this;
	}

	/**
	 * Polls the folder while the browser stays in the context. A partial file is a download in
	 * progress; when it disappears, its download is complete under the new file's name.
	 */
	private void watch(TestContext ctx, WebAUT webAUT, File folder) {
		// Files already in the folder count as known from the start and are never reported.
		Set<String> known = new HashSet<>(names(folder, false));
		Map<String, File> inProgress = new HashMap<>();
		while (ctx.getWebAUTList().contains(webAUT)) {
			Set<String> partial = names(folder, true);
			for (String name : partial) {
				File file = new File(folder, name);
				inProgress.put(name, file);
				// Reported on every poll, so receivedBytes follows the partial file as it grows,
				// while totalBytes stays 0.
				ctx.updateFileDownloadState(download(name, file, false, "in_progress"));
			}
			Set<String> completed = names(folder, false);
			completed.removeAll(known);
			// Iterates over a copy because finished entries are removed from inProgress inside the
			// loop.
			for (String name : new HashSet<>(inProgress.keySet())) {
				if (!partial.contains(name)) {
					// A vanished partial is paired with one newly completed name. For example,
					// a.pdf.crdownload gone and a.pdf new gives a completed report with id
					// a.pdf.crdownload and file a.pdf. With no new name, the old partial path is
					// reported instead.
					String finalName = completed.stream().findFirst().orElse(null);
					completed.remove(finalName);
					File file = finalName != null ? new File(folder, finalName) : inProgress.get(name);
					ctx.updateFileDownloadState(download(name, file, true, "completed"));
					inProgress.remove(name);
					if (finalName != null) known.add(finalName);
				}
			}
			// New complete files that no partial was paired with are reported completed under
			// their own name, then become known.
			for (String name : completed) {
				ctx.updateFileDownloadState(download(name, new File(folder, name), true, "completed"));
				known.add(name);
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private WebBrowserFileDownload download(String id, File file, boolean done, String state) {
		WebBrowserFileDownload download = new WebBrowserFileDownload();
		download.setId(id);
		download.setDone(done);
		download.setState(state);
		download.setFilePath(file.getPath());
		download.setFileName(done ? file.getName() : null);
		download.setReceivedBytes(file.length());
		download.setTotalBytes(done ? file.length() : 0);
		return download;
	}

	private Set<String> names(File folder, boolean partial) {
		Set<String> names = new HashSet<>();
		String[] files = folder.list();
		if (files != null) {
			for (String name : files) {
				if (name.endsWith(PARTIAL_SUFFIX) == partial) names.add(name);
			}
		}
		return names;
	}
}
