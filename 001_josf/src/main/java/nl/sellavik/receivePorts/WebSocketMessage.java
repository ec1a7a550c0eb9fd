package nl.sellavik.receivePorts;

/** One message from the chat client: a command and its JSON payload as text. */
public class WebSocketMessage {
    public String message;
    public String data;
}
