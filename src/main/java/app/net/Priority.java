/*
 * Four request priority levels, declared from LOW to IMMEDIATE.
 */
package app.net;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
