package josf.storage.workspace;

/** The telemetry section of workspace.json. */
public class TelemetryModel {
}
