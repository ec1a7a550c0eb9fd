/*
 * Waits for every download tracked in the browser session's context to finish. It sleeps for an
 * initial delay, then polls the tracked list about every 500 ms until no download is unfinished or
 * the timeout runs out. The result is FAIL if downloads remain, ERROR if a poll's sleep is
 * interrupted, and INFO otherwise.
 */
package actions.wait;

import java.time.Duration;
import java.time.Instant;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

@JosfAction(
        name = "Wait for download",
        icon = "timer",
        description = "Waits for all downloads in the current browser session to complete.",
        actionId = "files-wait-for-download-complete",
        subActions = {
                @JosfSubAction(name = "Wait for download complete",
                        subActionId = "files-wait-for-download-complete",
                        description = "Waits for all downloads in the current browser session to complete.",
                        objectFieldOptions = @JosfObjectFieldOptions(hidden = true),
                        dataFieldOptions = @JosfDataFieldOptions(hidden = true),

                        extendedDescription = "Polls the browser session's tracked downloads and waits " +
                                "until all are marked complete or until the timeout is reached. " +
                                "Options: 'Start delay (milliseconds)' (default: 1000) adds an initial " +
                                "wait before the first check; 'Timeout (milliseconds)' (default: 60000) " +
                                "is the maximum total wait time. " +
                                "Data and object fields are not used. " +
                                "Requires SetupDownloadPath to have been executed in the same session " +
                                "to enable download tracking. " +
                                "Returns FAIL if any downloads are still incomplete after the timeout.",
                        options = {@JosfActionOption(
                                description = "Delay this many milliseconds before checking download status",
                                initialValue = "1000",
                                name = "Start delay (milliseconds)",
                                type = Integer.class
                        ),
                                @JosfActionOption(
                                        description = "Waits this many milliseconds to complete downloads",
                                        initialValue = "60000",
                                        name = "Timeout (milliseconds)",
                                        type = Integer.class
                                )}
                )
        },
        category = "1. Common",
        actionPack = "File actions",
        version = 2
)
public class WaitForDownloadComplete extends WebAction {

    @Override
    public BaseAction execute() {

        // Both options are in milliseconds. Their declared initial values are 1000 and 60000.
        Integer startDelay = getOption("Start delay (milliseconds)", Integer.class);
        Integer timeout = getOption("Timeout (milliseconds)", Integer.class);

        try {
            // If this first sleep is interrupted, only the stack trace is printed and waiting
            // continues. An interrupt during polling ends the step instead.
            Thread.sleep(startDelay);
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
        }

        // Counted once before the loop. If nothing is tracked or everything is already done, the
        // loop is skipped and the step reports completion right after the start delay.
        long count = getContext().getDownloadedFiles().stream().filter(f -> !f.isDone()).count();

        Instant now = Instant.now();
        Instant until = now.plus(Duration.ofMillis(timeout));
        // The timeout clock starts after the start delay, so the total wait can be about the delay
        // plus the timeout. With the defaults, the list is re-read roughly every 500 ms, about 120
        // times.
        while (now.isBefore(until) && count > 0) {
            // The time is taken before the sleep, so the deadline test uses the time from before
            // the last poll, and the loop can run up to about 500 ms past the deadline.
            now = Instant.now();

            try {
                Thread.sleep(500);
                count = getContext().getDownloadedFiles().stream().filter(f -> !f.isDone()).count();
            } catch (InterruptedException e) {
                // An interrupt during polling ends the step immediately with ERROR, whatever the
                // number of unfinished downloads.
                setResult(Status.ERROR, "Interrupted while waiting for downloads to complete");
                return this;
            }
        }

        // The count from the last poll decides the result. Success is reported as INFO, not PASS.
        if (count > 0) {
            setResult(Status.FAIL, String.format("Waited for %d milliseconds but there are still %d incomplete downloads", timeout, count));
        } else {
            setResult(Status.INFO, "All downloads completed");
        }

        return this;
    }
}
