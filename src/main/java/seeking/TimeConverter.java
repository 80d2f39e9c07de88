package seeking;

public interface TimeConverter {
    long timeUsToTarget(long timeUs);
}
