package scan;

/**
 * Shared by the watchers of one accessibility service; it holds nothing that these watchers use.
 */
public class ScanRequestFactory {
}
