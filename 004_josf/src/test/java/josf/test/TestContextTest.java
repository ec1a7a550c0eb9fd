/*
 * Tests TestContext, each on a fresh context from TestContext.init given preferences or a
 * subscriber: the window of recent API responses, mock hit counts, merging of download states,
 * remembered authentication requests by base URL, and the notices sent to a subscriber.
 */
package josf.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Flow;

import josf.model.apiModelling.SendableRequest;
import josf.model.testStep.WebBrowserFileDownload;
import josf.model.testStep.actionTypes.ApiStep;

import org.junit.jupiter.api.Test;

class TestContextTest {

    static ApiStep apiStep(String requestId) {
        ApiStep step = new ApiStep();
        step.requestId = requestId;
        return step;
    }

    /**
     * Gives 10 received bytes to a finished download and 5 to one still in progress, so the merge
     * test can see which state's bytes are kept.
     */
    static WebBrowserFileDownload download(String id, boolean done, String fileName) {
        WebBrowserFileDownload download = new WebBrowserFileDownload();
        download.setId(id);
        download.setDone(done);
        download.setFileName(fileName);
        download.setReceivedBytes(done ? 10 : 5);
        return download;
    }

    @Test
    void keepsTheFiveNewestApiResponsesAndAnswersTheLast() throws ApplicationUnderTestException {
        TestContext ctx = TestContext.init(new TestPreferences());
        assertEquals("No API response present", assertThrows(ApplicationUnderTestException.class, ctx::getApiResponse).getMessage());
        for (int i = 1; i <= 6; i++) {
            ctx.addApiResponse(apiStep("r" + i));
        }
        // After six responses the oldest, r1, is dropped and the other five stay in the order they
        // were added.
        assertEquals(List.of("r2", "r3", "r4", "r5", "r6"), ctx.getApiResponses().stream().map(s -> s.requestId).toList());
        assertEquals("r6", ctx.getApiResponse().requestId);
    }

    @Test
    void countsMockHitsAndRemovesMocks() {
        TestContext ctx = TestContext.init(new TestPreferences());
        ctx.addMock("m1");
        ctx.triggerMock("m1");
        ctx.triggerMock("m1");
        // An id never passed to addMock is counted too: m2 appears second with one hit, while m1
        // has two.
        ctx.triggerMock("m2");
        assertEquals(2, ctx.getActiveMocks().get(0).getHits());
        assertEquals(1, ctx.getActiveMocks().get(1).getHits());
        ctx.removeMock("m1");
        assertEquals(List.of("m2"), ctx.getActiveMocks().stream().map(ActivatedMock::getMockId).toList());
    }

    @Test
    void mergesDownloadStatesByIdKeepingAKnownFileName() {
        TestContext ctx = TestContext.init(new TestPreferences());
        ctx.updateFileDownloadState(download("d1", false, "report.csv"));
        // The newer state for d1 has no file name; the merged entry keeps report.csv but takes
        // done and 10 bytes from the newer state, and the null update adds nothing.
        ctx.updateFileDownloadState(download("d1", true, null));
        ctx.updateFileDownloadState(null);
        assertEquals(1, ctx.getDownloadedFiles().size());
        WebBrowserFileDownload merged = ctx.getDownloadedFiles().get(0);
        assertTrue(merged.isDone());
        assertEquals("report.csv", merged.getFileName());
        assertEquals(10, merged.getReceivedBytes());
    }

    @Test
    void refusesAnUnknownAuthenticationBaseUrl() throws ApplicationUnderTestException {
        TestContext ctx = TestContext.init(new TestPreferences());
        SendableRequest login = new SendableRequest();
        ctx.addPreviousRequest("http://localhost:1", login);
        assertEquals(login, ctx.getPreviousRequest("http://localhost:1"));
        // Lookup is by the exact base URL text, so the same host on another port counts as
        // unknown.
        assertFalse(ctx.hasRequestAuthentication("http://localhost:2"));
        assertEquals("There is no previously known authentication request on the domain http://localhost:2",
                assertThrows(ApplicationUnderTestException.class, () -> ctx.getPreviousRequest("http://localhost:2")).getMessage());
    }

    @Test
    void notifiesSubscribersOfChangesAndOfTheClose() {
        List<String> events = new ArrayList<>();
        TestContext ctx = TestContext.init(new Flow.Subscriber<TestContext>() {
            public void onSubscribe(Flow.Subscription subscription) { }
            // Each addBuffer sends the context to onNext, which reads the buffer's value at that
            // moment: 1, then 2.
            public void onNext(TestContext item) { events.add("next:" + item.getBuffers().get("b")); }
            public void onError(Throwable throwable) { }
            public void onComplete() { events.add("complete"); }
        });
        ctx.addBuffer("b", "1");
        ctx.addBuffer("b", "2");
        ctx.close();
        // The check right after close expects both changes and the completion already delivered,
        // in order, and close also empties the buffers.
        assertEquals(List.of("next:1", "next:2", "complete"), events);
        assertTrue(ctx.getBuffers().isEmpty());
    }
}
