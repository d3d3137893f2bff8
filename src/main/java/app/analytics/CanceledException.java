/*
 * Checked exception for a cancelled operation, always with the message "Operation canceled".
 */
package app.analytics;

public class CanceledException extends Exception
{
    public CanceledException()
    {
        super("Operation canceled");
    }
}
