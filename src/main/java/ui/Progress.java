package ui;

/**
 * Receives the progress of a long device exchange.
 */
public interface Progress
{
    /**
     * @param done the units done so far
     * @param total the units in all
     */
    void setProgress(int done, int total);
}
