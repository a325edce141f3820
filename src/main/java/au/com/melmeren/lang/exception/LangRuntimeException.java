/*
 * Declares a final unchecked exception that adds nothing to RuntimeException.
 */
package au.com.melmeren.lang.exception;

public final class LangRuntimeException extends RuntimeException {
}
