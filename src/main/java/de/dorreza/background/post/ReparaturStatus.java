/*
 * Lifecycle states of a stored repair upload record.
 */
package de.dorreza.background.post;

public enum ReparaturStatus {
    UNDEFINED,
    INITIALIZED,
    WAITING,
    PROCESSED,
    FAILED
}
