package app.instruction.ui;

/**
 * Receives the states of a scan lookup. A selection passes both an offline and an online id.
 */
public interface ScanListener {
    void onLoading();
    void onEmpty();
    void onRetry();
    void onItemSelected(Integer offlineId, Integer onlineId);
}
