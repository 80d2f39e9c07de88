package source;

public class EventListener {
}
