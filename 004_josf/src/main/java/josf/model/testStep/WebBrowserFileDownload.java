package josf.model.testStep;

import lombok.Getter;
import lombok.Setter;

/** A browser download tracked by id; each report is merged into the stored entry. */
@Getter @Setter
public class WebBrowserFileDownload {
	private String id;
	private boolean done;
	private String filePath;
	private String state;
	private long totalBytes;
	private long receivedBytes;
	private String fileName;
}
